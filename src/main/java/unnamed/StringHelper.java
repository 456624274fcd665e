package unnamed;

public final class StringHelper {
    private StringHelper() {}

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
