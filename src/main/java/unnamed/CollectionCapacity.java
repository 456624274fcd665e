package unnamed;

public final class CollectionCapacity {
    private CollectionCapacity() {}

    /**
     * Initial capacity for a hash set or map that holds the expected number of entries without
     * resizing at the default load factor of 0.75.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return (int) Math.min(Integer.MAX_VALUE, (long) (expectedSize / 0.75f + 1.0f));
    }
}
