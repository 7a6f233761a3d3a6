/*
 * Declares the settings contract the notification API relies on: upload limits and timeouts,
 * in-app and banner fetch pacing, in-app show timing, the instance secret, user and install
 * identity, device id tracking and feature flags. Through Initializable, initialize() is part of
 * the contract, and the nullability annotations set which values callers must be ready to find
 * absent.
 */
package ru.pelraro.lanrabex.api;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.component.Initializable;

/**
 * Base notify settings interface
 */
public interface NotifyApiSettings extends Initializable {
    @Override
    void initialize();

    boolean validateServerTTL(long ttl, long timestamp);

    long convertToServerTimeStamp(long serverTime);

    /**
     * Nullable, so callers need a fallback when no upload timeout is set; the next two getters
     * carry the same rule.
     */
    @Nullable
    Long getUploadEventsTimeout();

    @Nullable
    Integer getMaxEventsPerUpload();

    @Nullable
    Long getEventsSplitInterval();

    @NonNull
    Integer getContentDownloadTimeout();

    boolean isSentInstallReferrerInfo();

    boolean shouldFetchInApp();

    boolean shouldFetchBanner();

    void markLastFetchInApp();

    void markLastFetchBanner();

    void markSentInstallReferrerInfo();

    /**
     * Marks last in app showing time
     */
    void markLastShowInApp();

    /**
     * Returns last in app showing time.
     */
    @NonNull
    Long getLastShowInApp();

    @NonNull
    Long getInAppGlobalShowTimeout();

    @NonNull
    String getInstanceSecret();

    boolean needToSendInstanceSecret();

    void setUserId(@Nullable String userId);

    /**
     * @return pair (userID, lastUserActiveTime)
     */
    @Nullable
    Pair<String, Long> getUserId();

    @Nullable
    Long getLastUserActiveTime();

    @Nullable
    Pair<String, Long> getInstallParams();

    @Nullable
    Long getLastSettingsUpdateServerTime();

    void allowDeviceIdTracking(boolean allowed);

    boolean isFeatureEnabled(@NonNull String feature);
}
