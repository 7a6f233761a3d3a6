package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.banner.InAppComponent;
import lanrabex.image.ImageDownloadManager;

/**
 * The API interface which can be used to manage all related notify objects;
 */
public interface NotificationApi extends EventsCollector, UserPropertyApi {
    /**
     * Callback to get last user id
     */
    interface LastUserIdListener {
        /**
         * userId is null when none was set; lastUserActiveTime may be null independently.
         */
        void onReceived(@Nullable String userId, @Nullable Long lastUserActiveTime);
    }

    /**
     * Callback to get push token
     */
    interface PushTokenListener {
        /**
         * @param token push token
         */
        void onReceived(@Nullable String token);
    }

    /**
     * Callback to get all stored events
     */
    interface StoredEventListener {
        /**
         * Bundle key holding the event id.
         */
        String KEY = "key";
        /**
         * Bundle key holding the event value.
         */
        String VALUE = "value";

        /**
         * Aggregate keys for stored event statistics; a bundle may carry only some of them.
         */
        String COUNT = "count";
        String MIN = "min";
        String MAX = "max";
        /**
         * Bundle key for the event time.
         */
        String TIMESTAMP = "timestamp";
        /**
         * Bundle key for the summed value of aggregated events.
         */
        String SUM = "sum";

        /**
         * @param events list of bundles with event info,
         *               keyed by the constants of this interface
         */
        void onReceived(@Nullable List<Bundle> events);
    }

    /**
     * Returns notify instance id
     */
    String getInstanceId();

    /**
     * Set user identifier to notify.
     * <p>
     * User id is a user identifier (for example,
     * auto-assigned or user-assigned);
     * <p>
     * This method can be useful if your application has own
     * user authorization to distinguish one user from another.
     *
     * @param userId unique identifier for user in your application
     *               (for example, auto-detected email or internal user id)
     * @param forced does need to sent to notify server or match cache updates;
     */
    void setUserId(@Nullable String userId, boolean forced);

    /**
     * Retrieves last assigned user id and user active time,
     * suitable for change with {@link #setUserId(String, boolean)}
     */
    void getLastUserId(@NonNull LastUserIdListener listener);

    /**
     * Returns image downloader manager for downloading images from url;
     */
    ImageDownloadManager getNotifyDownloadManager();

    /**
     * Retrieves current push token to callback.
     */
    void getPushToken(@NonNull PushTokenListener listener);

    /**
     * Set property to device.
     *
     * @param key   property name
     * @param value property value
     * @deprecated use {@link #setUserProperty(UserProperty, OnResultListener)} instead
     */
    @Deprecated
    void setProperty(@NonNull String key, @Nullable Object value);

    /**
     * Set property to device.
     *
     * @param key    property name
     * @param params property values
     * @deprecated use {@link #setUserProperty(UserProperty, OnResultListener)} instead
     */
    @Deprecated
    void setPropertyObjects(@NonNull String key, @NonNull Map<String, Object> params);

    /**
     * Set properties to device.
     *
     * @param map properties by name
     * @deprecated use {@link #setUserProperty(UserProperty, OnResultListener)} instead
     */
    @Deprecated
    void setPropertyBatch(@NonNull Map<String, Object> map);

    /**
     * Set property to device.
     *
     * @param key   property name
     * @param value property values
     * @deprecated use {@link #setUserProperty(UserProperty, OnResultListener)} instead
     */
    @Deprecated
    void setPropertyParams(@NonNull String key, @NonNull Map<String, String> value);

    /**
     * Change device id usage tracking allowance;
     *
     * @param allowed     is device id tracking allowed
     * @param forceUpload uploads settings to server if {@code true}
     */
    void allowDeviceIdTracking(boolean allowed, boolean forceUpload);

    /**
     * Allows to change default naming of tracked activities.
     *
     * @param map class to name mapping
     */
    void setTrackingNameMap(Map<Class<?>, String> map);

    /**
     * Returns abilities to configure and manage notify manager
     */
    InAppComponent getNotifyManagerDebug();

    /**
     * Queries all stored events
     */
    void queryStoredEvents(@NonNull StoredEventListener callback);
}
