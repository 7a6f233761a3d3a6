package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implement this interface to receive notify log lines instead of the system log
 */
public interface LogReceiver {

    /**
     * Called for each log line
     *
     * @param priority  level of the line, one of the {@link android.util.Log} constants
     * @param tag       tag of the line
     * @param message   text of the line
     * @param throwable attached error, may be null
     */
    void log(int priority, @NonNull String tag, @NonNull String message, @Nullable Throwable throwable);

}
