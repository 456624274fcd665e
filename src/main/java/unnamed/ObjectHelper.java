package unnamed;

import java.util.Objects;

public final class ObjectHelper {
    private ObjectHelper() {}

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
