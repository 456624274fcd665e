package unnamed;

import kotlin.Result;

public final class ResultHelper {
    private ResultHelper() {}

    /**
     * The Throwable held by a Result.Failure; null for any other result.
     */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
