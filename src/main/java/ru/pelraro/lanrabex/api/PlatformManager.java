package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;
import ru.pelraro.lanrabex.service.IdException;

/**
 * A push platform module (huawei, firebase, rustore): its push token, advertising id and install
 * referrer.
 */
public interface PlatformManager {

    @NonNull
    String getName();

    boolean isPlatformAvailable(@NonNull Context context);

    void enable(@NonNull Context context);

    @Nullable
    String getAdvertisingId(@NonNull Context context) throws IOException;

    /**
     * Why the platform is not available, or null.
     */
    @Nullable
    String getStatus(@NonNull Context context);

    /**
     * The token comes back through the listener, not as a return value.
     */
    void getToken(@NonNull Context context, @NonNull String senderId, @NonNull OnResultListener<String> listener);

    /**
     * A platform failure to delete the token is raised as IdException.
     */
    void deleteToken(@NonNull Context context) throws IdException;

    /**
     * Null when the platform has no referrer client; SenderHelper skips such entries.
     */
    @Nullable
    PlatformInstallReferrerClient getInstallReferrerClient();

    interface OnResultListener<T> {
        void onSuccess(T result);

        void onFailed(Exception e);
    }
}
