package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetHelper {
    private SetHelper() {}

    public static Set<String> setOf(String[] items) {
        return SetsKt.setOf(items);
    }
}
