package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import lanrabex.permission.TransferStage;

import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ErrorKind;

/**
 * Tells the app's interceptor about each transfer stage of a request; a DISABLED answer before a
 * transfer aborts the request.
 */
public final class NetworkSyncInterceptorWrapper {

    public final NetworkSyncInterceptor interceptor;

    public NetworkSyncInterceptorWrapper(@NonNull NetworkSyncInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * @throws ClientException with REJECTED_BY_INTERCEPTOR_ERROR when the interceptor refuses the
     *                         transfer
     */
    @WorkerThread
    public final void onTransfer(int contextId, @NonNull TransferStage stage, int dataSizeBytes) throws ClientException {
        // A null stage throws NullPointerException at this switch.
        switch (stage) {
            case BEFORE_DOWNLOAD:
                // Any answer other than DISABLED lets the transfer go on.
                checkAllowed(interceptor.onBeforeRequest(contextId, NetworkSyncInterceptor.DataRequestAction.DOWNLOAD, dataSizeBytes));
                break;
            case BEFORE_UPLOAD:
                checkAllowed(interceptor.onBeforeRequest(contextId, NetworkSyncInterceptor.DataRequestAction.UPLOAD, dataSizeBytes));
                break;
            case AFTER_DOWNLOAD:
                interceptor.onRequestCompleted(contextId, NetworkSyncInterceptor.DataRequestAction.DOWNLOAD, dataSizeBytes);
                break;
            case AFTER_UPLOAD:
                interceptor.onRequestCompleted(contextId, NetworkSyncInterceptor.DataRequestAction.UPLOAD, dataSizeBytes);
                break;
        }
    }

    private static void checkAllowed(NetworkSyncInterceptor.DataExchangeResolution resolution) throws ClientException {
        if (resolution == NetworkSyncInterceptor.DataExchangeResolution.DISABLED) {
            throw new ClientException("Request rejected by network sync interceptor", ErrorKind.REJECTED_BY_INTERCEPTOR_ERROR);
        }
    }
}
