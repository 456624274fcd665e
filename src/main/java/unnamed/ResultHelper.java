package unnamed;

public final class ResultHelper {
    private ResultHelper() {}

    /**
     * The Throwable held by an ErrorWrapper result; null for any other result.
     */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof ErrorWrapper ? ((ErrorWrapper) result).exception : null;
    }
}
