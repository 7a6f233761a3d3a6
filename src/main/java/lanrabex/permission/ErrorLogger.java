package lanrabex.permission;

/**
 * Logs an error and hands its throwable to {@link #handler} when one is set.
 */
public final class ErrorLogger {

    /**
     * Volatile so a handler set on one thread is seen by loggers on all threads; null turns
     * forwarding off.
     */
    public static volatile ExceptionHandler handler;

    private ErrorLogger() {
    }

    public static void log(String tag, String message, Throwable throwable) {
        Logger.error(tag, message, throwable);
        handle(throwable);
    }

    public static void log(String tag, Throwable throwable, String message, Object... args) {
        Logger.error(tag, throwable, message, args);
        handle(throwable);
    }

    /**
     * logError and report only forward to log.
     */
    public static void logError(String tag, String message, Throwable throwable) {
        log(tag, message, throwable);
    }

    public static void logError(String tag, Throwable throwable, String message, Object... args) {
        log(tag, throwable, message, args);
    }

    public static void report(String tag, String message, Throwable throwable) {
        log(tag, message, throwable);
    }

    public static void report(String tag, Throwable throwable, String message, Object... args) {
        log(tag, throwable, message, args);
    }

    private static void handle(Throwable throwable) {
        // Read once into a local, so a concurrent reset to null between the check and the call
        // cannot throw.
        final ExceptionHandler current = handler;
        if (current != null) {
            current.onSilentException(throwable);
        }
    }
}
