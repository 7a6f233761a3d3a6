package lanrabex.permission;

import android.util.Log;

import java.util.Locale;

import lanrabex.component.AppComponentHolder;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Writes the SDK's log lines to {@link #receiver} when one is set, otherwise to the system log.
 * Verbose and debug lines are written only while debug mode is on. A message with arguments is a
 * format string.
 */
public final class Logger {

    /**
     * Volatile so a receiver set on one thread reaches all threads; null falls back to the system
     * log.
     */
    public static volatile LogReceiver receiver;

    private Logger() {
    }

    public static void verbose(String tag, String message, Object... args) {
        write(Log.VERBOSE, tag, null, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        write(Log.DEBUG, tag, null, message, args);
    }

    /**
     * Throwable-last overloads take no format arguments, so the message is written as is, percent
     * signs included.
     */
    public static void debug(String tag, String message, Throwable throwable) {
        write(Log.DEBUG, tag, throwable, message);
    }

    public static void debug(String tag, Throwable throwable, String message, Object... args) {
        write(Log.DEBUG, tag, throwable, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        write(Log.INFO, tag, null, message, args);
    }

    public static void info(String tag, String message, Throwable throwable) {
        write(Log.INFO, tag, throwable, message);
    }

    public static void info(String tag, Throwable throwable, String message, Object... args) {
        write(Log.INFO, tag, throwable, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        write(Log.WARN, tag, null, message, args);
    }

    public static void warn(String tag, Throwable throwable, String message, Object... args) {
        write(Log.WARN, tag, throwable, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        write(Log.ERROR, tag, null, message, args);
    }

    public static void error(String tag, String message, Throwable throwable) {
        write(Log.ERROR, tag, throwable, message);
    }

    public static void error(String tag, Throwable throwable, String message, Object... args) {
        write(Log.ERROR, tag, throwable, message, args);
    }

    /**
     * Short aliases of the named levels, with the same filtering.
     */
    public static void d(String tag, String message, Object... args) {
        debug(tag, message, args);
    }

    public static void i(String tag, String message, Object... args) {
        info(tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        warn(tag, message, args);
    }

    public static void w(String tag, Throwable throwable, String message, Object... args) {
        warn(tag, throwable, message, args);
    }

    public static void warning(String tag, String message, Object... args) {
        warn(tag, message, args);
    }

    public static void e(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void e(String tag, Throwable throwable, String message, Object... args) {
        error(tag, throwable, message, args);
    }

    /**
     * All log overloads write at debug level, so they are dropped outside debug mode.
     */
    public static void log(String tag, String message, Object... args) {
        debug(tag, message, args);
    }

    public static void log(String tag, String message, Throwable throwable) {
        debug(tag, message, throwable);
    }

    public static void log(String tag, Throwable throwable, String message, Object... args) {
        debug(tag, throwable, message, args);
    }

    private static void write(int priority, String tag, Throwable throwable, String message, Object... args) {
        // Debug mode is the debug flag of the process state.
        if (priority <= Log.DEBUG && !AppComponentHolder.getConfig().debugMode) {
            return;
        }
        // Without arguments the message is not formatted, so a literal % cannot throw; with
        // arguments, a bad pattern throws. Locale.US keeps numbers alike on every device.
        final String line = args == null || args.length == 0 ? message : String.format(Locale.US, message, args);
        // Read once, so the receiver cannot change between the check and its use.
        final LogReceiver current = receiver;
        if (current != null) {
            current.log(priority, tag, line, throwable);
        } else if (throwable != null) {
            // The stack trace follows the line in one entry.
            Log.println(priority, tag, line + '\n' + Log.getStackTraceString(throwable));
        } else {
            Log.println(priority, tag, line);
        }
    }
}
