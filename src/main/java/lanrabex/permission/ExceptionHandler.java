package lanrabex.permission;

/**
 * Receives the errors that {@link ErrorLogger} reports.
 */
public interface ExceptionHandler {
    /**
     * Called after the error is logged, on the thread that logged it.
     */
    void onSilentException(Throwable throwable);
}
