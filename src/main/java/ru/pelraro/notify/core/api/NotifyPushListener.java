package ru.pelraro.notify.core.api;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * Plugin for custom push message handling
 */
public interface NotifyPushListener {

    /**
     * Called upon receiving push message
     *
     * @param collapseKey message collapse key
     * @param category message category
     * @param myMsg message payload, may be null
     */
    @WorkerThread
    void onEvent(@NonNull String collapseKey, @NonNull String category, @Nullable Message myMsg);

}
