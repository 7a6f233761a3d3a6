package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * Implement this interface to receive notice upon catching an exception on another thread
 */
public interface UncaughtExceptionListener {

    /**
     * Called upon catching an uncaught exception from another thread
     */
    @WorkerThread
    void uncaughtException(@Nullable Thread thread, @NonNull Throwable t);

}
