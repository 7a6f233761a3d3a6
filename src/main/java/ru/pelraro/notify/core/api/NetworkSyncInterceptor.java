package ru.pelraro.notify.core.api;

import androidx.annotation.WorkerThread;

/**
 * Interface for optional hook into network sync process
 */
public interface NetworkSyncInterceptor {

    /**
     * Available data exchange actions
     */
    enum DataRequestAction {

        /**
         * Data upload
         */
        UPLOAD,

        /**
         * Data download
         */
        DOWNLOAD

    }

    /**
     * Possible interceptor responses
     */
    enum DataExchangeResolution {

        /**
         * Allow network request
         */
        ENABLED,

        /**
         * Abort network request
         */
        DISABLED

    }

    /**
     * Returning DISABLED aborts the request; called off the main thread, so implementations may
     * block briefly but should not touch UI.
     */
    @WorkerThread
    DataExchangeResolution onBeforeRequest(int contextId, DataRequestAction action, int dataSizeBytes);

    /**
     * Called after a request finishes, with the same context id and action passed to
     * onBeforeRequest.
     */
    @WorkerThread
    void onRequestCompleted(int contextId, DataRequestAction action, int dataSizeBytes);

}
