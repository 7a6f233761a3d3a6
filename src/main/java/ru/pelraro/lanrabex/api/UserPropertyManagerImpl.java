/*
 * Sends a list of user properties to the server and reports the outcome to a callback. An invalid
 * response or any thrown error is reported as a failure.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import dagger.Lazy;

import java.util.List;

import lanrabex.api.ApiRequestFactory;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.requests.response.NotifyUserPropertiesResponse;

public final class UserPropertyManagerImpl implements UserPropertySetter {

    /**
     * Held as a Dagger Lazy, so the factory is created on the first get() call inside
     * setUserProperty and reused after that.
     */
    public final Lazy<ApiRequestFactory> requestFactory;

    public UserPropertyManagerImpl(@NonNull final Lazy<ApiRequestFactory> requestFactory) {
        this.requestFactory = requestFactory;
    }

    @Override
    @WorkerThread
    public void setUserProperty(@NonNull final List properties,
                                @NonNull final UserPropertyApi.OnResultListener onResultListener) {
        // Any Throwable here is logged and then passed to onFailed. That covers getting the
        // factory, executing the request, the cast and reading the response.
        try {
            final NotifyUserPropertiesResponse response = (NotifyUserPropertiesResponse)
                    requestFactory.get().userPropertiesRequest(properties).execute();

            if (response.isValid()) {
                onResultListener.onSuccess();
            } else {
                // An invalid response still comes back normally, so its status, detail status and
                // description are packed into the failure message, e.g. "Status: 1, DetailStatus:
                // 2, Description: x".
                onResultListener.onFailed(new Exception(String.format("Status: %s, DetailStatus: %s, Description: %s",
                        response.getStatus(), response.getDetailStatus(), response.getDescription())));
            }
        } catch (Throwable error) {
            Logger.error("UserPropertyManager", "Failed setUserProperty", error);
            onResultListener.onFailed(error);
        }
    }

}
