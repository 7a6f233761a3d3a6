package ru.pelraro.lanrabex.api.installreferrer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Asks a push platform for the referrer the app was installed from.
 */
public interface PlatformInstallReferrerClient {

    void requestInstallReferrer(@NonNull Context context, @NonNull InstallReferrerListener listener);

    interface InstallReferrerListener {
        /**
         * The referrer may be null; SenderHelper still marks it sent and reports it.
         */
        void onInstallReferrer(@Nullable String referrer);
    }
}
