package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListHelper {
    private ListHelper() {}

    public static List<String> toList(String[] items) {
        return CollectionsKt.listOf(items);
    }
}
