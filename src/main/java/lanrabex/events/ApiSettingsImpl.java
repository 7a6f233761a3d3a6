/*
 * Keeps the notification SDK's instance settings in a key-value store and keeps them in step with
 * the server. initialize registers this object on the message dispatcher for fifteen message types
 * and schedules four repeating jobs. It may also start an instance request, and handleMessage then
 * reacts to app state, clock, referrer, push token, reset and server result messages. A valid
 * instance response writes timeouts, feature flags, the server clock offset and the confirmed push
 * token and secret into the store. Pending values (push token, instance secret, referrer, install
 * time) stay pending until a response confirms them, so they are resent with each settings request
 * until then.
 */
package lanrabex.events;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import dagger.Lazy;
import dagger.internal.DoubleCheck;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lanrabex.api.ApiRequestBase;
import lanrabex.api.ApiRequestFactory;
import lanrabex.api.ContentApiRequest;
import lanrabex.context.RequestSender;
import lanrabex.network.RequestScheduler;
import lanrabex.component.NotifyCore;
import lanrabex.component.AlarmScheduler;
import lanrabex.component.PreferenceBooleanWriter;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.gcm.GcmRegistrar;
import lanrabex.permission.AppUtils;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.InstallTimeInfo;
import lanrabex.permission.InstallTimeSource;
import lanrabex.permission.JobBuilder;
import lanrabex.permission.JobType;
import lanrabex.permission.Logger;
import lanrabex.permission.NotificationStatus;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.InstanceRequest;
import ru.pelraro.lanrabex.requests.response.DetailStatus;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.lanrabex.requests.response.ResponseStatus;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Handles dispatcher messages only after initialize has registered it. The NotifyApiSettings query
 * methods work at any time because they read the key-value store directly on each call.
 */
public final class ApiSettingsImpl implements MessageHandler,
        NotifyApiSettings
{
    /**
     * Default interval for shouldFetchBanner when the store has no in-app fetch timeout.
     */
    public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1L);

    /**
     * Default interval for the periodic in-app and banner fetch jobs scheduled in initialize, used
     * when no forced fetch timeout was stored from the server.
     */
    public static final long TWO_DAYS_MILLIS = TimeUnit.DAYS.toMillis(2L);

    /**
     * Source of the current push registration id; initialize also asks it whether the device is
     * registered before starting a settings request.
     */
    public final Lazy<GcmRegistrar> pushTokenClient;

    public final Lazy<Context> context;

    public final Lazy<RequestSender> requestSender;

    public final Lazy<ApiRequestFactory> apiRequestFactory;

    /**
     * Creates the JobBuilder used for every scheduled job here. Each builder gets its intent
     * action set before schedule or cancel is called, and API_RESET cancels the same four actions
     * that initialize schedules.
     */
    public final Lazy<AlarmScheduler> jobBuilderFactory;

    /**
     * Backing store for every persisted value in this class; writes are made visible with commit
     * or commitSync after a chain of putValue and removeValue calls.
     */
    public final Lazy<KeyValueStore> preferences;

    /**
     * Boolean feature flag store read by isFeatureEnabled and overwritten from each valid instance
     * response; DoubleCheck caches it so every get() returns the same instance.
     */
    public final Lazy<DefaultSettings> featureStore;

    public final Lazy<EventStorage> eventManager;

    public final Lazy<ApplicationEnvironment> broadcaster;

    /**
     * Supplies the Handler that carries the delayed first settings request posted by
     * requestSettingsUpdate.
     */
    public final NotifyCore handlerHolder;

    /**
     * Dispatcher that this object registers with in initialize; it is also used to post user id
     * change and incorrect signature messages.
     */
    public final MessageDispatcher eventBus;

    /**
     * In-memory guard for trackFirstLaunch; it is not persisted, so each new instance reads the
     * store again once.
     */
    public boolean firstLaunchChecked = false;

    /**
     * Monotonic start point for the 30-second delay on the first settings request; System.nanoTime
     * is not moved by wall-clock or time zone changes.
     */
    public final long startTimeNanos = System.nanoTime();

    public ApiSettingsImpl(MessageDispatcher eventBus,
                           NotifyCore handlerHolder,
                           Lazy<EventStorage> eventManager,
                           Lazy<ApplicationEnvironment> broadcaster,
                           Lazy<AlarmScheduler> jobBuilderFactory,
                           Lazy<RequestSender> requestSender,
                           Lazy<ApiRequestFactory> apiRequestFactory,
                           Lazy<KeyValueStore> preferences,
                           Lazy<Context> context,
                           Lazy<GcmRegistrar> pushTokenClient) {
        this.eventBus = eventBus;
        this.handlerHolder = handlerHolder;
        this.eventManager = eventManager;
        this.broadcaster = broadcaster;
        this.requestSender = requestSender;
        this.apiRequestFactory = apiRequestFactory;
        this.preferences = preferences;
        this.jobBuilderFactory = jobBuilderFactory;
        this.pushTokenClient = pushTokenClient;
        this.context = context;
        // DefaultSettingsProvider receives this instance, but DoubleCheck defers building the
        // store until the first featureStore.get(), which comes after construction.
        this.featureStore = DoubleCheck.lazy(new DefaultSettingsProvider(this));
    }

    /**
     * Makes a fresh secret pending and drops the confirmed one, so needToSendInstanceSecret turns
     * true and getInstanceSecret returns the new value. SERVER_ACTION_RESULT later moves it to
     * notify_instance_secret when a valid response echoes it.
     */
    public final String generateInstanceSecret() {
        String newInstanceSecret = UUID.randomUUID().toString();

        // Both changes go into one commit, so the store never holds the new pending secret while
        // the old confirmed secret is still present.
        preferences.get()
                .removeValue("notify_instance_secret")
                .putValue("notify_pending_instance_secret", newInstanceSecret)
                .commit();

        Logger.info("NotifyApiSettings", "Generated new instance secret");

        eventManager.get().collectEvent("NotifyInstanceSecretGenerate", null, null, null, 1);
        return newInstanceSecret;
    }

    /**
     * Track first launch of application per device (or per storage)
     */
    public final boolean trackFirstLaunch() {
        // Returns true on every call; the guard only keeps repeated activity starts from reading
        // the store again.
        if (firstLaunchChecked) {
            return true;
        }

        firstLaunchChecked = true;
        KeyValueStore preferences = this.preferences.get();
        // No stored active time is taken to mean no launch was recorded yet. API_RESET removes
        // this key, so a first launch event is sent again after a reset.
        Long userActiveTime = preferences.getLongValue("notify_user_active_time", null);

        if (userActiveTime == null) {
            long currentTime = System.currentTimeMillis();
            InstallTimeInfo info;
            try {
                // If the install time lookup throws, the current time is used with source
                // DEFAULT_TIME, and the launch is still tracked.
                info = AppUtils.getInstallTimeInfo(context.get(), currentTime);
            } catch (Throwable e) {
                Logger.info("Utils", "Exception on install time", e);
                info = new InstallTimeInfo(InstallTimeSource.DEFAULT_TIME, currentTime);
            }
            EventStorage eventStorage = eventManager.get();
            // The timed event with the install timestamp needs EventManager; any other storage
            // gets a plain event and an error report.
            if (eventStorage instanceof EventManager) {
                EventManager storageImpl = (EventManager) eventStorage;
                storageImpl.collectEventInternal("AppFirstLaunch", info.source, null, null,
                        ((NotifyApiSettings) storageImpl.settingsProvider.get()).convertToServerTimeStamp(info.time), 1);
            } else {
                eventStorage.collectEvent("AppFirstLaunch", info.source, null, null, 1);
                ErrorLogger.report("NotifyApiSettings", new RuntimeException(),
                        "Custom event manager for events with timestamp is not supported");
            }
            // The active time and the pending install time, both in server time, are committed
            // together. getInstallParams then reports the install time until a response echoes the
            // same value.
            KeyValueStore editor = preferences.putValue("notify_user_active_time",
                    convertToServerTimeStamp(System.currentTimeMillis()));
            editor.putValue("notify_pending_install_time",
                    convertToServerTimeStamp(info.time)).commit();
        }

        return true;
    }

    /**
     * Returns true when a non-empty token differs from the last one the server confirmed; callers
     * then request a settings update. Example: last sent "A", pending absent, current "B" gives a
     * broadcast, pending "B", a "Change" event and true. A second call with "B" only logs but
     * still returns true, so the request is retried until a response confirms "B".
     */
    public final boolean updatePushToken() {
        String lastSentToken = preferences.get().getValue("notify_last_sent_push_token");
        String pushToken = pushTokenClient.get().getRegistrationId();

        if (TextUtils.isEmpty(pushToken)) {
            // An empty token records a "Drop" event on every call and returns false, so no
            // settings request follows.
            eventManager.get().collectEvent("PushTokenChanged", "Drop", null, null, 1);

            Logger.debug("NotifyApiSettings", "push token is empty now");
            return false;
        }

        if (TextUtils.equals(lastSentToken, pushToken)) {
            Logger.info("NotifyApiSettings", "push token is equal to the previous one");
            return false;
        }

        String pendingPushToken = preferences.get().getValue("notify_pending_push_token");
        if (!TextUtils.equals(pendingPushToken, pushToken)) {
            Logger.info("NotifyApiSettings", "push token changed since the last reported value");

            final HashMap payload = new HashMap();
            payload.put("push_token", pushTokenClient.get().getRegistrationId());
            // The broadcast and the "New"/"Change" event happen only once per distinct token,
            // because the token is stored as pending right after.
            broadcaster.get().sendApplicationBroadcast("ru.pelraro.lanrabex.push_token", payload);

            preferences.get().putValue("notify_pending_push_token", pushToken).commit();
            eventManager.get().collectEvent("PushTokenChanged",
                    TextUtils.isEmpty(lastSentToken) ? "New" : "Change", null, null, 1);
        } else {
            Logger.info("NotifyApiSettings", "push token didn't changed since the last reported value");
        }

        return true;
    }

    /**
     * Due when no update time is stored, when the clock is behind the stored time (elapsedMillis
     * gives null), or when at least one day has passed. Example: stored 10:00 yesterday and now
     * 11:00 gives 25 hours, which is due. The server's own settings timeout is not used here.
     */
    public final boolean isSettingsUpdateDue() {
        Long lastSettingsUpdateTime = preferences.get().getLongValue("notify_settings_time", null);
        Long elapsedMillis = lastSettingsUpdateTime == null ? null : elapsedMillis(lastSettingsUpdateTime);
        Logger.info("NotifyApiSettings", "elapsed time since the last settings check %s", elapsedMillis);

        return elapsedMillis == null || elapsedMillis >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * A negative difference means the wall clock moved back past the stored time; returning null
     * lets callers treat that as unknown.
     */
    private Long elapsedMillis(long time) {
        long elapsed = System.currentTimeMillis() - time;
        return elapsed < 0 ? null : elapsed;
    }

    private long elapsedMillisSinceApplicationStart() {
        // Converts nanoseconds to milliseconds.
        return (System.nanoTime() - startTimeNanos) / 1000000L;
    }

    /**
     * Until a first settings time is stored, requests made in the first 30 seconds after this
     * object was created are deferred. Example: a call 12000 ms after start posts a message
     * delayed by 18000 ms. Its handler calls this method again, which by then sends the request.
     */
    public final void requestSettingsUpdate() {
        Long lastSettingsUpdateTime = preferences.get().getLongValue("notify_settings_time", null);
        long elapsedMillis;
        // the very first settings request is postponed until 30 seconds after startup
        if (lastSettingsUpdateTime == null &&
                (elapsedMillis = elapsedMillisSinceApplicationStart()) >= 0 &&
                elapsedMillis <= 30000L) {
            long remainingDelay = 30000L - elapsedMillis;
            Logger.info("NotifyApiSettings", "update settings will be executed after %s delay",
                    remainingDelay);

            Handler handler = handlerHolder.getDispatcher();
            // Removing the pending message first collapses several early calls into one delayed
            // request.
            handler.removeMessages(MessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal());
            handler.sendEmptyMessageDelayed(MessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED.ordinal(),
                    remainingDelay);
        } else {
            // Once any settings time is stored, or after the first 30 seconds, every call sends an
            // instance request at once.
            RequestScheduler.execute("NotifyApiSettings",
                    requestSender.get(),
                    apiRequestFactory.get().instanceApiRequest());
        }
    }

    @Override
    public final boolean validateServerTTL(long startDate, long expiration) {
        if (startDate < 0 || expiration < 0) {
            return false;
        }

        if (startDate == 0 || expiration == 0) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        Long serverCurrentTime;
        if (startDate <= 0) {
            serverCurrentTime = null;
        } else {
            Long serverDiff = preferences.get().getLongValue("notify_server_diff", null);
            serverCurrentTime = serverDiff == null
                    ? currentTime - startDate
                    : currentTime - (startDate - serverDiff);
        }

        return serverCurrentTime != null && serverCurrentTime < expiration;
    }

    @Override
    public final long convertToServerTimeStamp(long local) {
        Long serverDiff = preferences.get().getLongValue("notify_server_diff", null);

        return serverDiff == null
                ? local
                : (serverDiff + local);
    }

    @Override
    public final Long getUploadEventsTimeout() {
        return preferences.get().getLongValue("notify_upload_events_timeout", null);
    }

    @Override
    public final Integer getMaxEventsPerUpload() {
        return preferences.get().getIntegerValue("notify_max_events_per_upload", null);
    }

    @Override
    public final Long getEventsSplitInterval() {
        return preferences.get().getLongValue("notify_event_split_interval", null);
    }

    @Override
    public final Integer getContentDownloadTimeout() {
        Integer contentTimeout = preferences.get().getIntegerValue("notify_content_timeout", 3600000);
        if (contentTimeout == null) {
            return 3600000;
        }
        return contentTimeout;
    }

    @Override
    public final boolean isSentInstallReferrerInfo() {
        String sentInstallReferrer = preferences.get().getValue("notify_is_sent_install_referrer_info");
        return TextUtils.isEmpty(sentInstallReferrer) ? false : Boolean.parseBoolean(sentInstallReferrer);
    }

    @Override
    public final void markSentInstallReferrerInfo() {
        preferences.get().putValue("notify_is_sent_install_referrer_info", Boolean.toString(true)).commit();
    }

    @Override
    public final String getInstanceSecret() {
        String instanceSecret = preferences.get().getValue("notify_pending_instance_secret");
        if (instanceSecret == null) {
            instanceSecret = preferences.get().getValue("notify_instance_secret");
        }
        if (instanceSecret == null) {
            instanceSecret = generateInstanceSecret();
        }
        return instanceSecret;
    }

    @Override
    public final void setUserId(String userId) {
        KeyValueStore preferences = this.preferences.get();
        String oldUserId = preferences.getValue("notify_user_id");
        if (TextUtils.equals(oldUserId, userId)) {
            Logger.debug("NotifyApiSettings", "User id is equal to the previous one");
            return;
        }

        Logger.info("NotifyApiSettings", "User id changed from %s to %s", oldUserId, userId);

        // Shares the lock with getUserId, so the id and the login time are written and read as a
        // pair.
        synchronized (this) {
            if (TextUtils.isEmpty(userId)) {
                preferences.removeValue("notify_user_id").removeValue("notify_user_login_time");
            } else {
                preferences.putValue("notify_user_id", userId)
                        .putValue("notify_user_login_time", convertToServerTimeStamp(System.currentTimeMillis()));
            }
        }

        // The delay comes from the server's sign-out value stored in SERVER_ACTION_RESULT, with
        // 30000 ms when none was received.
        Integer delay = this.preferences.get()
                .getIntegerValue("notify_gcm_registration_delay_after_userid_drop", null);
        if (delay == null) {
            delay = 30000;
        }

        eventBus.post(
                MessageFactory.create(MessageType.NOTIFY_API_CHANGE_USER_ID, oldUserId, userId));

        // One-shot GCM_REFRESH_TOKEN job of type ONCE, with its interval set to the delay above.
        JobBuilder refreshJob = jobBuilderFactory.get().createBuilder();
        refreshJob.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        JobBuilder onceJob = refreshJob.putExtra("gcm_token_check_type", JobType.ONCE.name())
                .setIntervalMs(delay.intValue());
        onceJob.updateCurrent = false;
        onceJob.schedule();

        // The id change is committed synchronously before the settings request is started.
        preferences.commitSync();

        requestSettingsUpdate();
    }

    @Override
    public final Pair getUserId() {
        synchronized (this) {
            String userId = preferences.get().getValue("notify_user_id");
            Long loginTime = TextUtils.isEmpty(userId)
                    ? null
                    : preferences.get().getLongValue("notify_user_login_time", null);

            return TextUtils.isEmpty(userId) ? null : new Pair<>(userId, loginTime);
        }
    }

    @Override
    public final Long getLastUserActiveTime() {
        return preferences.get().getLongValue("notify_user_active_time", null);
    }

    @Override
    public final Pair getInstallParams() {
        KeyValueStore preferences = this.preferences.get();
        String referrer = preferences.getValue("notify_pending_referrer");
        Long installTime = preferences.getLongValue("notify_pending_install_time", null);
        if (referrer != null || installTime != null) {
            return new Pair(referrer, installTime);
        }

        return null;
    }

    @Override
    public final Long getLastSettingsUpdateServerTime() {
        return preferences.get().getLongValue("notify_config_server_timestamp", null);
    }

    @Override
    public final void allowDeviceIdTracking(boolean shouldTrackDeviceIds) {
        featureStore.get().putBoolean("notify_device_id_tracking", shouldTrackDeviceIds);
        preferences.get().commitSync();
        eventManager.get().collectEvent("DeviceTracking", shouldTrackDeviceIds, null, null, 3);

        Logger.debug("NotifyApiSettings", "Allow to track device ids: %s", shouldTrackDeviceIds);
    }

    @Override
    public final boolean isFeatureEnabled(String key) {
        PreferenceBooleanWriter features = featureStore.get();
        // Only keys listed in DefaultSettings.defaults are valid; a stored 1 means enabled,
        // anything else disabled, and no stored value falls back to the default.
        Boolean defaultValue = (Boolean) DefaultSettings.defaults.get(key);
        if (defaultValue != null) {
            Integer storedValue = features.store.getIntegerValue(key, null);
            if (storedValue == null) {
                return defaultValue;
            }
            return storedValue.intValue() == 1;
        }
        throw new IllegalArgumentException(String.format(Locale.US, "Feature %s is not defined", key));
    }

    @Override
    public final void initialize() {
        List<MessageType> messages = Arrays.asList(MessageType.APP_STATE_TRACKER_APP_OPENED,
                MessageType.APP_STATE_TRACKER_STATE_CHANGED,
                MessageType.APP_STATE_TRACKER_ACTIVITY_STARTED,
                MessageType.API_DATE_TIME_CHANGED,
                MessageType.API_TIME_ZONE_CHANGED,
                MessageType.INSTALL_REFERRER_RECEIVED,
                MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE,
                MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW,
                MessageType.NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED,
                MessageType.SERVER_ACTION_RESULT,
                MessageType.SERVER_ACTION_FAILURE,
                MessageType.GCM_TOKEN_UPDATED,
                MessageType.GCM_TOKEN_UPDATE_FAILED,
                MessageType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED,
                MessageType.API_RESET);

        // After this call handleMessage receives the listed types; the jobs scheduled below
        // deliver their actions as messages.
        eventBus.register(messages, this);

        JobBuilder settingsJob = jobBuilderFactory.get().createBuilder();
        settingsJob.intent.setAction(MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
        settingsJob.periodic = true;

        // One day is used unless the server supplied a positive settings timeout.
        long intervalMillis = DateUtils.DAY_IN_MILLIS;

        KeyValueStore preferences = this.preferences.get();

        Long settingsTimeout = preferences.getLongValue("notify_settings_timeout", null);
        if (settingsTimeout != null && settingsTimeout > 0) {
            long timeout = settingsTimeout;
            Long lastSettingsUpdateTime = preferences.getLongValue("notify_settings_time", null);
            Long elapsedMillis = lastSettingsUpdateTime == null ? null : elapsedMillis(lastSettingsUpdateTime);

            // The first run is shortened by the time already spent since the last update, but
            // never below 12 hours. Example: timeout 48 h, last update 40 h ago leaves 8 h, which
            // is raised to 12 h. With the last update 10 h ago the interval is 38 h. When elapsed
            // time is unknown or not below the timeout, the full timeout is used.
            if (elapsedMillis != null && elapsedMillis > 0 && timeout > elapsedMillis) {
                timeout -= elapsedMillis;
                if (timeout <= 12 * DateUtils.HOUR_IN_MILLIS) {
                    timeout = 12 * DateUtils.HOUR_IN_MILLIS;
                }
            }

            intervalMillis = timeout;
            Logger.info("NotifyApiSettings", "timeout for the next settings check %d", intervalMillis);
        } else {
            Logger.info("NotifyApiSettings", "use default timeout for settings check");
        }

        settingsJob.setIntervalMs(intervalMillis).schedule();

        JobBuilder refreshJob = jobBuilderFactory.get().createBuilder();
        refreshJob.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        JobBuilder periodicRefreshJob = refreshJob.putExtra("gcm_token_check_type", JobType.PERIODIC.name());
        periodicRefreshJob.periodic = true;
        // The default of 43200000 ms is 12 hours; the server may replace it through
        // notify_refresh_push_token_timeout.
        periodicRefreshJob.setIntervalMs(preferences.getIntegerValue("notify_refresh_push_token_timeout", 43200000).intValue())
                .schedule();

        JobBuilder inAppJob = jobBuilderFactory.get().createBuilder();
        inAppJob.intent.setAction(MessageType.NOTIFY_INAPP_FETCH_DATA.name());
        inAppJob.periodic = true;
        // The in-app and banner fetch jobs both read notify_inapp_force_fetch_timeout, with two
        // days as the default.
        inAppJob.setIntervalMs(preferences.getLongValue("notify_inapp_force_fetch_timeout", TWO_DAYS_MILLIS).longValue())
                .schedule();

        JobBuilder bannerJob = jobBuilderFactory.get().createBuilder();
        bannerJob.intent.setAction(MessageType.NOTIFY_BANNER_FETCH_DATA.name());
        bannerJob.periodic = true;
        bannerJob.setIntervalMs(preferences.getLongValue("notify_inapp_force_fetch_timeout", TWO_DAYS_MILLIS).longValue())
                .schedule();

        Pair installParams = getInstallParams();
        // A request starts when something changed or is due, and the device is either registered
        // for push or has install data to send. The checks short-circuit, so once updatePushToken
        // returns true the later checks are not evaluated.
        if ((updatePushToken()
                || isSettingsUpdateDue()
                || needToSendInstanceSecret()
                || installParams != null)
                && (pushTokenClient.get().isRegistered() || installParams != null)) {
            requestSettingsUpdate();
        }

        // Runs after the settings check, so the pending install time it stores is sent with a
        // later request, not the one started above.
        trackFirstLaunch();

        boolean appVersionChanged = false;
        String oldAppVersion = preferences.getValue("notify_last_app_version");
        String newAppVersion = String.valueOf(AppUtils.getAppVersion(context.get()));

        // With no stored version (a first run) the version is saved without an "AppVersionChanged"
        // event; a different stored version records the event with the old version.
        if (!TextUtils.isEmpty(oldAppVersion)) {
            if (!TextUtils.equals(oldAppVersion, newAppVersion)) {
                appVersionChanged = true;
                eventManager.get().collectEvent("AppVersionChanged", oldAppVersion, null, null, 1);
            }
        } else {
            appVersionChanged = true;
        }

        if (appVersionChanged) {
            Logger.debug("NotifyApiSettings", "App version changed from %s to %s", oldAppVersion, newAppVersion);
            preferences.putValue("notify_last_app_version", newAppVersion).commit();
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (MessageFactory.getType(message, "NotifyApiSettings")) {
            case APP_STATE_TRACKER_APP_OPENED: {
                KeyValueStore preferences = this.preferences.get();
                String lastPermissionState = preferences.getValue("notify_push_permission_state");
                String foregroundPermissionStatus = NotificationStatus.getStatus(context.get()).toString();

                // A change in the notification permission status since the last app open is stored
                // and triggers a settings request; an unchanged status does nothing.
                if (!Objects.equals(lastPermissionState, foregroundPermissionStatus)) {
                    preferences.putValue("notify_push_permission_state", foregroundPermissionStatus).commit();
                    requestSettingsUpdate();
                }
                return true;
            }

            case APP_STATE_TRACKER_ACTIVITY_STARTED: {
                return trackFirstLaunch();
            }

            case APP_STATE_TRACKER_STATE_CHANGED: {
                // Only a move to the foreground refreshes the active time, which is stored in
                // server time.
                if (((Session) MessageFactory.getPayload(message)).foreground) {
                    preferences.get().putValue("notify_user_active_time",
                            convertToServerTimeStamp(System.currentTimeMillis())).commit();
                }
                return true;
            }

            case SERVER_ACTION_FAILURE: {
                final RequestBase request = (RequestBase) MessageFactory.getPayload(message, 0);
                final Throwable failure = (Throwable) MessageFactory.getPayload(message, 1);

                Logger.info("NotifyApiSettings", failure, "Server action (%s) failure", request);

                // Only ApiRequestBase and ContentApiRequest failures are handled here; other
                // requests return false.
                if (request instanceof ApiRequestBase || request instanceof ContentApiRequest) {
                    // IOException failures record nothing. A ServerException records "name_code",
                    // for example an API name followed by _503. Any other failure records the API
                    // name with the failure's text.
                    if (!(failure instanceof IOException)) {
                        if (failure instanceof ServerException) {
                            String format = String.format(Locale.US, "%s_%d",
                                    request.getApiNameForStatistics(),
                                    ((ServerException) failure).responseCode);

                            eventManager.get().collectEvent("ResponseHttpError", format, null, null, 1);
                        } else {
                            String format = String.format(Locale.US, "%s_%s",
                                    request.getApiNameForStatistics(), failure);

                            eventManager.get().collectEvent("ResponseFailure", format, null, null, 1);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }

            case INSTALL_REFERRER_RECEIVED: {
                Bundle payload = (Bundle) MessageFactory.getPayload(message);
                String referrer = payload.getString("install_referrer");
                HashMap properties = (HashMap) payload.getSerializable("install_referrer_properties");
                eventManager.get().collectEvent("InstallReferrer", referrer, properties, null, 1);

                // The referrer event is recorded even when the referrer is empty, but only a
                // non-empty referrer is stored as pending and triggers a request.
                if (TextUtils.isEmpty(referrer)) {
                    return false;
                }

                // Committed synchronously so the pending referrer is in the store before the
                // settings request is started.
                preferences.get().putValue("notify_pending_referrer", referrer).commitSync();

                requestSettingsUpdate();
                return true;
            }

            case API_DATE_TIME_CHANGED: {
                // A wall-clock change only triggers a request when isSettingsUpdateDue agrees.
                if (isSettingsUpdateDue()) {
                    requestSettingsUpdate();
                    return true;
                }
                return false;
            }

            case API_TIME_ZONE_CHANGED: {
                // A time zone change always requests settings.
                requestSettingsUpdate();
                return true;
            }

            case NOTIFY_API_SETTINGS_PERIODIC_UPDATE: {
                // The periodic job returns true whether or not an update was due.
                if (isSettingsUpdateDue()) {
                    requestSettingsUpdate();
                }
                return true;
            }

            case NOTIFY_API_SETTINGS_UPDATE_NOW:
            case NOTIFY_API_SETTINGS_UPDATE_FIRST_TIME_THROTTLED: {
                requestSettingsUpdate();
                return true;
            }

            case GCM_TOKEN_UPDATED: {
                if (updatePushToken()) {
                    requestSettingsUpdate();
                }
                return true;
            }

            case API_RESET: {
                // Removes push token state, server-provided timeouts, the clock offset, the
                // settings time and user data. It keeps the instance secret, the pending referrer
                // and install time, the stored app version and the fetch and show marks.
                KeyValueStore store = preferences.get();
                store = store.removeValue("notify_pending_push_token");
                store = store.removeValue("notify_last_sent_push_token");
                store = store.removeValue("notify_settings_time");
                store = store.removeValue("notify_settings_timeout");
                store = store.removeValue("notify_server_diff");
                store = store.removeValue("notify_upload_events_timeout");
                store = store.removeValue("notify_max_events_per_upload");
                store = store.removeValue("notify_event_split_interval");
                store = store.removeValue("notify_config_server_timestamp");
                store = store.removeValue("notify_user_id");
                store = store.removeValue("notify_user_active_time");
                store = store.removeValue("notify_user_login_time");
                store = store.removeValue("notify_content_timeout");
                store = store.removeValue("notify_inapp_global_show_timeout");
                store = store.removeValue("notify_inapp_fetch_timeout");
                store = store.removeValue("notify_inapp_force_fetch_timeout");
                store = store.removeValue("notify_banner_fetch_timeout");
                store.removeValue("notify_banner_force_fetch_timeout").commitSync();

                // Cancels the same four job actions that initialize schedules.
                JobBuilder settingsJob = jobBuilderFactory.get().createBuilder();
                settingsJob.intent.setAction(MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
                settingsJob.cancel();
                JobBuilder refreshJob = jobBuilderFactory.get().createBuilder();
                refreshJob.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
                refreshJob.cancel();
                JobBuilder inAppJob = jobBuilderFactory.get().createBuilder();
                inAppJob.intent.setAction(MessageType.NOTIFY_INAPP_FETCH_DATA.name());
                inAppJob.cancel();
                JobBuilder bannerJob = jobBuilderFactory.get().createBuilder();
                bannerJob.intent.setAction(MessageType.NOTIFY_BANNER_FETCH_DATA.name());
                bannerJob.cancel();

                // Removing every default key makes isFeatureEnabled fall back to the defaults
                // until the next valid response.
                PreferenceBooleanWriter features = featureStore.get();
                for (Object entryObject : DefaultSettings.defaults.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObject;
                    features.store.removeValue((String) entry.getKey());
                }
                features.store.commitSync();

                return true;
            }

            case SERVER_ACTION_RESULT: {
                ResponseBase response = (ResponseBase) MessageFactory.getPayload(message);
                // Valid responses other than InstanceApiResponse return false; invalid responses
                // return true after error handling.
                if (response.isValid()) {
                    Logger.info("NotifyApiSettings", "Server action (%s) result: %s",
                            response.request.getId(), response);

                    if (response instanceof InstanceApiResponse) {
                        InstanceApiResponse instanceApi = (InstanceApiResponse) response;
                        KeyValueStore preferences = this.preferences.get();
                        Long serverTime = instanceApi.getServerTime();
                        if (serverTime != null) {
                            preferences.putValue("notify_config_server_timestamp", serverTime.longValue());
                        }

                        // Pending install values are cleared only when the response echoes the
                        // same values. Example: if the referrer was "x" when the request was built
                        // and "y" arrived since, "y" stays pending for the next request.
                        Pair<String, Long> installParams = ((InstanceRequest) instanceApi.request).getInstallReferrer();
                        if (installParams != null) {
                            String currentReferrer = preferences.getValue("notify_pending_referrer");
                            if (installParams.first != null
                                    && currentReferrer != null
                                    && TextUtils.equals(installParams.first, currentReferrer)) {
                                preferences.removeValue("notify_pending_referrer");
                            }

                            Long currentInstallTime = preferences.getLongValue("notify_pending_install_time", null);
                            if (currentInstallTime != null
                                    && installParams.second != null
                                    && currentInstallTime.longValue() == installParams.second.longValue()) {
                                preferences.removeValue("notify_pending_install_time");
                            }
                        }

                        // A token sent in the request becomes the last confirmed token, and the
                        // pending one is dropped.
                        String newPushToken = ((InstanceRequest) instanceApi.request).getPushToken();
                        if (!TextUtils.isEmpty(newPushToken)) {
                            preferences.putValue("notify_last_sent_push_token", newPushToken)
                                    .removeValue("notify_pending_push_token");
                        }

                        // Stored in local time, as isSettingsUpdateDue and initialize compare it
                        // with System.currentTimeMillis().
                        preferences.putValue("notify_settings_time", System.currentTimeMillis());
                        String instanceSecret = ((InstanceRequest) instanceApi.request).getInstanceSecret();
                        if (!TextUtils.isEmpty(instanceSecret)) {
                            preferences.putValue("notify_instance_secret", instanceSecret)
                                    .removeValue("notify_pending_instance_secret");
                        }

                        // A positive server timeout reschedules the periodic settings job now and
                        // is stored for the next initialize.
                        Long settingsTimeout = instanceApi.getUpdateTimeout();
                        if (settingsTimeout != null && settingsTimeout > 0) {
                            JobBuilder settingsJob = jobBuilderFactory.get().createBuilder();
                            settingsJob.intent.setAction(MessageType.NOTIFY_API_SETTINGS_PERIODIC_UPDATE.name());
                            settingsJob.periodic = true;
                            settingsJob.setIntervalMs(settingsTimeout.longValue()).schedule();
                            preferences.putValue("notify_settings_timeout", settingsTimeout.longValue());
                        }

                        Integer gcmDelay = instanceApi.getGcmDelayAfterSignout();
                        if (gcmDelay != null) {
                            preferences.putValue("notify_gcm_registration_delay_after_userid_drop", gcmDelay.intValue());
                        }

                        Integer pushTokenTimeout = instanceApi.getRefreshPushTokenTimeout();
                        if (pushTokenTimeout != null) {
                            preferences.putValue("notify_refresh_push_token_timeout", pushTokenTimeout.intValue());
                        }

                        Long time;
                        // The offset is server minus local. Example: server 1000500 at local
                        // 1000000 gives 500. A non-positive server time keeps the previous offset.
                        if ((time = instanceApi.getServerTime()) != null) {
                            long serverTimestamp = time;
                            long currentTime = System.currentTimeMillis();
                            if (serverTimestamp > 0) {
                                this.preferences.get()
                                        .putValue("notify_server_diff", serverTimestamp - currentTime);
                            } else {
                                Logger.warn("NotifyApiSettings", "Failed to set server time: %s", time);
                            }
                        }

                        Integer contentTimeout = instanceApi.getNotifyContentTimeout();
                        if (contentTimeout != null) {
                            preferences.putValue("notify_content_timeout", contentTimeout.intValue());
                        }

                        // Feature flags are overwritten from each valid instance response.
                        PreferenceBooleanWriter features = featureStore.get();
                        features.putBoolean("notify_upload_events", instanceApi.isUploadEvents());
                        features.putBoolean("notify_save_events", instanceApi.isSavePermanentEvents());
                        features.putBoolean("notify_use_aggregation", instanceApi.isUseAggregation());
                        features.putBoolean("notify_keep_toast", instanceApi.isUseKeepToast());
                        features.putBoolean("notify_keep_activity", instanceApi.isUseKeepActivity());
                        features.putBoolean("notify_restore_content", instanceApi.isUseRestoreContent());
                        features.putBoolean("notify_use_inapp", instanceApi.isUseInapp());
                        features.putBoolean("notify_use_banner", instanceApi.isUseBanner());
                        features.putBoolean("notify_restrict_background_optimization", instanceApi.isRestrictBackgroundOptimization());

                        Long timeout;
                        // These values are stored only when positive; otherwise the previous
                        // values remain.
                        if ((timeout = instanceApi.getUploadEventsTimeout()) != null && timeout > 0L) {
                            preferences.putValue("notify_upload_events_timeout", timeout.longValue());
                        }

                        Integer maxEventsPerUpload;
                        if ((maxEventsPerUpload = instanceApi.getMaxEventsPerUpload()) != null && maxEventsPerUpload > 0) {
                            preferences.putValue("notify_max_events_per_upload", maxEventsPerUpload.intValue());
                        }

                        Long splitInterval;
                        if ((splitInterval = instanceApi.getEventsSplitInterval()) != null && splitInterval > 0) {
                            preferences.putValue("notify_event_split_interval", splitInterval.longValue());
                        }

                        Long showTimeout;
                        if ((showTimeout = instanceApi.getInappGlobalShowTimeout()) != null && showTimeout > 0) {
                            preferences.putValue("notify_inapp_global_show_timeout", showTimeout.longValue());
                        }

                        Long fetchTimeout;
                        if ((fetchTimeout = instanceApi.getInappFetchTimeout()) != null && fetchTimeout > 0) {
                            preferences.putValue("notify_inapp_fetch_timeout", fetchTimeout.longValue());
                        }

                        Long forceFetchTimeout;
                        if ((forceFetchTimeout = instanceApi.getInappForceFetchTimeout()) != null && forceFetchTimeout > 0) {
                            preferences.putValue("notify_inapp_force_fetch_timeout", forceFetchTimeout.longValue());
                        }

                        // One synchronous commit persists every value written for this response.
                        preferences.commitSync();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    Logger.warn("NotifyApiSettings", "Server action (%s) error: %s",
                            response.request.getId(), response);

                    // An undefined application error requests settings again. An incorrect
                    // signature posts a message, makes a new secret pending and requests settings,
                    // so the next request carries the new secret.
                    if (response instanceof NotifyApiResponseBase) {
                        NotifyApiResponseBase apiResponse = (NotifyApiResponseBase) response;
                        if (apiResponse.isUndefinedApplicationError()) {
                            requestSettingsUpdate();
                        }
                        if (apiResponse.getStatus() == ResponseStatus.ERROR
                                && apiResponse.getDetailStatus() == DetailStatus.INCORRECT_SIGNATURE) {
                            Logger.warn("NotifyApiSettings", "Found incorrect signature!");
                            eventBus.post(
                                    MessageFactory.create(MessageType.NOTIFY_INCORRECT_SIGNATURE, (Object) null));
                            generateInstanceSecret();
                            requestSettingsUpdate();
                        }

                        // Records an "api_status_detail" string with the API name, status and
                        // detail status.
                        String apiResult = String.format(Locale.US, "%s_%s_%s",
                                apiResponse.request.getApiNameForStatistics(),
                                apiResponse.getStatus(),
                                apiResponse.getDetailStatus());

                        eventManager.get().collectEvent("ResponseError", apiResult, null, null, 5);
                    }
                    return true;
                }
            }

            case GCM_TOKEN_UPDATE_FAILED: {
                // Payload 0 is the exception and payload 1 tells whether the retry limit was
                // reached; the limit case records an extra event.
                Exception exception = (Exception) MessageFactory.getPayload(message, 0);
                boolean isLimitReached = (Boolean) MessageFactory.getPayload(message, 1);
                Logger.info("NotifyApiSettings", exception, "Gcm token obtain failure");
                eventManager.get().collectEvent("GcmTokenFailure", exception, null, null, 1);
                if (isLimitReached) {
                    eventManager.get().collectEvent("GcmTokenFailureMaxAttempt", null, null, null, 1);
                }
                return true;
            }

            case GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED:
                String status = (String) message.obj;
                KeyValueStore preferences = this.preferences.get();
                // Reported at most once while the marker key is in the store; API_RESET does not
                // remove it.
                if (preferences.getValue("notify_no_gcm_service_sent") == null) {
                    eventManager.get().collectEvent("GpServicesNotAvailable", status, null, null, 1);
                    preferences.putValue("notify_no_gcm_service_sent", System.currentTimeMillis()).commit();
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public final boolean needToSendInstanceSecret() {
        return preferences.get().getValue("notify_instance_secret") == null;
    }

    @Override
    public final boolean shouldFetchInApp() {
        KeyValueStore settings = this.preferences.get();
        Long interval = settings.getLongValue("notify_inapp_fetch_timeout", DateUtils.HOUR_IN_MILLIS);
        long lastCheck = settings.getLongValue("notify_inapp_last_fetch", 0L);

        long elapsedMillis = System.currentTimeMillis() - lastCheck;
        return elapsedMillis < 0 || elapsedMillis > interval;
    }

    @Override
    public final boolean shouldFetchBanner() {
        KeyValueStore settings = this.preferences.get();
        Long interval = settings.getLongValue("notify_inapp_fetch_timeout", ONE_HOUR_MILLIS);
        long lastCheck = settings.getLongValue("notify_banner_last_fetch", 0L);

        long elapsedMillis = System.currentTimeMillis() - lastCheck;
        return elapsedMillis < 0 || elapsedMillis > interval;
    }

    @Override
    public final void markLastFetchInApp() {
        preferences.get().putValue("notify_inapp_last_fetch", System.currentTimeMillis()).commit();
    }

    @Override
    public final void markLastFetchBanner() {
        preferences.get().putValue("notify_banner_last_fetch", System.currentTimeMillis()).commit();
    }

    @Override
    public final void markLastShowInApp() {
        preferences.get().putValue("notify_inapp_last_show", System.currentTimeMillis()).commit();
    }

    @Override
    public final Long getLastShowInApp() {
        return preferences.get().getLongValue("notify_inapp_last_show", 0L);
    }

    @Override
    public final Long getInAppGlobalShowTimeout() {
        return preferences.get().getLongValue("notify_inapp_global_show_timeout",
                DateUtils.MINUTE_IN_MILLIS * 5L);
    }
}
