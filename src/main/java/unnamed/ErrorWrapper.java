package unnamed;

/**
 * Stands in place of a result whose computation threw, holding what it threw.
 */
public final class ErrorWrapper {
    public final Throwable exception;

    public ErrorWrapper(Throwable exception) {
        this.exception = exception;
    }
}
