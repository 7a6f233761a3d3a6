package ru.pelraro.lanrabex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.internal.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.component.AppComponent;
import lanrabex.component.AppComponentHolder;
import lanrabex.component.EmptyBase;
import lanrabex.component.NotifyComponent;
import lanrabex.data.InstallationIds;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageType;
import lanrabex.events.ActivityLifecycleListener;
import lanrabex.events.AppConfig;
import lanrabex.events.NotifyApiComponentImpl;
import lanrabex.events.PushMessageHandler;
import lanrabex.gcm.GcmMessageProcessor;
import lanrabex.permission.JobType;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.service.IdException;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.api.NotifyPushListener;
import ru.pelraro.notify.core.api.UncaughtExceptionListener;
import ru.pelraro.notify.core.utils.IntentProcessWorker;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Entry point to initialization and access to API interface;
 * <p>
 * Must be initialized with call {@link #initialize(Context)} method.
 * Must be initialized before usage (inside application onCreate method ideally)
 */
public class NotificationFactory {
    /**
     * Application-level component
     */
    public static volatile NotifyApiComponentImpl component;

    /**
     * Initialization flag
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Returns API interface, building the component on first access
     */
    public static NotificationApi get(@NonNull Context context) {
        // A call before initialize() still proceeds: checkInitialized starts initialization itself
        // and only logs a warning.
        checkInitialized(context);
        // The queued initializers run once, before the API is first used.
        AppComponentHolder.ensureInitialized(context);
        // Double-checked locking on the volatile field, so concurrent first callers build the
        // component once and later calls skip the lock.
        if (component == null) {
            synchronized (AppComponentHolder.class) {
                // Re-checked under the lock because another thread may have assigned the component
                // while this one waited.
                if (component == null) {
                    AppComponent appComponent = AppComponentHolder.getAppComponent(context);
                    NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
                    AppComponent checkedAppComponent = Preconditions.checkNotNull(appComponent);
                    NotifyComponent checkedComponentHolder = Preconditions.checkNotNull(componentHolder);
                    // checkNotNull has already thrown on null, so this fallback is only reached if
                    // that call returns null.
                    if (checkedComponentHolder == null) {
                        checkedComponentHolder = new NotifyComponent();
                    }
                    Preconditions.checkBuilderRequirement(checkedAppComponent, AppComponent.class);
                    // Assigned last, after both dependencies are checked, so other threads never
                    // see a half-built component through the volatile field.
                    component = new NotifyApiComponentImpl(checkedComponentHolder, checkedAppComponent);
                }
            }
        }
        return component.get();
    }

    /**
     * Initializes notify inside application;
     * <p>
     * It should be called before any other interactions with api;
     * <p>
     * It is recommended to init it in Application::onCreate;
     */
    public static void initialize(@NonNull Context context) {
        // compareAndSet makes repeated or concurrent calls register the initializers only once.
        if (initialized.compareAndSet(false, true)) {
            Logger.info("NotificationFactory", "Initialize Notify");
            // Initializers are queued, not run, in this order: component, push handler, lifecycle
            // callbacks.
            LinkedList<Runnable> initializers = AppComponentHolder.initializers;
            initializers.add(() -> ensureComponent(context));

            // register push message handler
            initializers.add(() -> PlatformInternalFactory.register(new PushMessageHandler()));

            // register activity lifecycle callbacks
            initializers.add(() -> new ActivityLifecycleListener(context).register());
        }
    }

    /**
     * Starts initialization of the framework.
     */
    public static void bootstrap(@NonNull Context context) {
        AppComponentHolder.initializeAsync(context);
    }

    /**
     * Enables debug messages from notify API.
     * It is recommended to call it right after call {@link #initialize(Context)} method
     */
    public static void enableDebugMode() {
        // The config change takes effect through notifyConfigChanged below, so the field writes
        // must come first.
        NotifyComponent component = AppComponentHolder.getComponentHolder();

        Logger.info("NotifyCore", "Debug logs are enabled");
        component.contextHolder.debugMode = true;
        // Debug output is posted to the main looper whichever thread calls this.
        component.contextHolder.mainHandler = new Handler(Looper.getMainLooper());

        // all config changes could (re)initialize notify
        AppComponentHolder.notifyConfigChanged();
    }

    /**
     * Enable messages about lanrabex crashes.
     * <p>
     * It is recommended to call it right after call {@link #initialize(Context)} method
     */
    public static void enableCrashMode() {
        NotifyComponent component = AppComponentHolder.getComponentHolder();

        Logger.info("NotifyCore", "Crashes are enabled");
        component.contextHolder.crashMode = true;

        // all config changes could (re)initialize notify
        AppComponentHolder.notifyConfigChanged();
    }

    /**
     * Use developer configuration especially for library developer needs.
     * <p>
     * It is recommended to call it right after call {@link #initialize(Context)} method
     *
     * @deprecated Use {@link #setNotifyApiConfig(NotifyApiConfig)} with NotifyApiConfig.developerConfig();
     */
    @Deprecated
    public static void enableDeveloperMode() {
        NotifyComponent component = AppComponentHolder.getComponentHolder();

        component.contextHolder.apiConfig = NotifyApiConfig.developerConfig();

        // all config changes could (re)initialize notify
        AppComponentHolder.notifyConfigChanged();
    }

    /**
     * Sets notify api config
     *
     * @param notifyApiConfig config to set
     */
    public static void setNotifyApiConfig(@NonNull NotifyApiConfig notifyApiConfig) {
        NotifyComponent component = AppComponentHolder.getComponentHolder();

        component.contextHolder.apiConfig = notifyApiConfig;

        // all config changes could (re)initialize notify
        AppComponentHolder.notifyConfigChanged();
    }

    /**
     * Sets system configuration/debug parameter to preferences.
     * <p>
     * It is not recommended to use except if you know what you are doing.
     *
     * @param key   name of parameter
     * @param value value of parameter
     */
    @SuppressWarnings("WeakerAccess")
    public static void setDebugParam(@NonNull String key, @Nullable Object value) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        // The instance id is never written here; a set request for it is silently ignored.
        if ("instance_id".equals(key)) {

            return;
        }
        KeyValueStore keyValueStore = componentHolder.contextHolder.getDebugSettings();
        // Without a store there is nowhere to write, so the call is a no-op.
        if (keyValueStore == null) {

            return;
        }

        // after change param we should commit changes to apply it
        if (value != null) {
            if (value instanceof Integer) {
                // set integer value
                keyValueStore.putValue(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                // set long value
                keyValueStore.putValue(key, ((Long) value).longValue());
            } else if (value instanceof String) {
                String str = (String) value;
                if (!TextUtils.isEmpty(str)) {
                    // A numeric string is stored as a long, so "42" reads back as 42L, not "42";
                    // anything unparsable stays a string.
                    try {
                        // detect number value (Long)
                        long longValue = Long.parseLong(str);
                        keyValueStore.putValue(key, longValue);
                    } catch (NumberFormatException e) {
                        // set string value
                        keyValueStore.putValue(key, str);
                    }

                } else {
                    // remove value
                    keyValueStore.removeValue(key);
                }
            } else {
                // detect type by toString() method
                keyValueStore.putValue(key, value.toString());
            }
        } else {
            // remove value by null object
            keyValueStore.removeValue(key);
        }
        // Writes are only applied on commit, including removals for null or empty values.
        keyValueStore.commit();
    }

    /**
     * Returns system configuration/debug parameter by key;
     * <p>
     * It is not recommended to use except if you know what you are doing.
     *
     * @param key key of parameter
     */
    @SuppressWarnings("WeakerAccess")
    public static Object getDebugParam(@NonNull String key) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        KeyValueStore keyValueStore = componentHolder.contextHolder.getDebugSettings();
        if (keyValueStore == null) {

            return null;
        }
        // The instance id is computed from installation state rather than read from preferences.
        if ("instance_id".equals(key)) {
            Context context = componentHolder.contextHolder.appContext;
            if (context != null) {
                AppConfig appConfig = new AppConfig(componentHolder.contextHolder.appContext);
                appConfig.ensureLoaded();
                return InstallationIds.getInstallationId(context, appConfig.applicationId);
            }
        }

        // Returns null when the store is missing or the key was never set.
        return keyValueStore.getValue(key);
    }

    /**
     * Sets own log receiver to one central point of transmitting notify logs.
     */
    public static void setLogReceiver(@NonNull LogReceiver receiver) {
        AppComponentHolder.getComponentHolder();
        // The receiver is global and replaces any earlier one.
        Logger.receiver = receiver;
    }

    /**
     * Sets uncaught exception listener to receive messages about errors of API operations.
     */
    public static void setUncaughtExceptionListener(@NonNull UncaughtExceptionListener listener) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        componentHolder.uncaughtListener = listener;
    }

    /**
     * Sets listener for push messages handling;
     *
     * @param gcmListener listener to handle push messages and events
     */
    public static void setPushListener(@NonNull NotifyPushListener gcmListener) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        componentHolder.pushListener = gcmListener;
    }

    /**
     * Setup available platform managers which could be used
     * to provide push token management;
     *
     * @param managers platform managers
     */
    public static void setPlatformManagers(@NonNull PlatformManager... managers) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        // Arrays.asList keeps the caller's array as backing storage, so later changes to that
        // array show through.
        componentHolder.availableManagers = Arrays.asList(managers);
    }

    /**
     * Set network synchronization mode;
     *
     * @param syncMode mode of sync
     */
    public static void setNetworkSyncMode(NetworkSyncMode syncMode) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        componentHolder.syncConfig.syncMode = syncMode;

        AppComponentHolder.notifyConfigChanged();
    }

    /**
     * Set background awake mode;
     *
     * @param backgroundAwakeMode background mode
     */
    public static void setBackgroundAwakeMode(BackgroundAwakeMode backgroundAwakeMode) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        componentHolder.syncConfig.backgroundAwakeMode = backgroundAwakeMode;

        AppComponentHolder.notifyConfigChanged();
    }

    /**
     * Sets custom network sync interceptor;
     *
     * @param networkSyncInterceptor interceptor with custom logic
     */
    public static void setNetworkSyncInterceptor(@NonNull NetworkSyncInterceptor networkSyncInterceptor) {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
        componentHolder.syncConfig.interceptor = networkSyncInterceptor;
    }

    /**
     * @param context - application context
     * @param from    - senderId
     * @param data    - push message data
     * @return - true (if push message data contains expected data)
     */
    public static boolean isLanrabexPushMessage(@NonNull Context context, @Nullable String from,
                                                 @NonNull Map<String, String> data) {
        // Only the payload is checked; sender and context do not affect the result.
        return GcmMessageProcessor.isValidPayload(data);
    }

    /**
     * @deprecated - use {@link NotificationFactory#isLanrabexPushMessage(Context, String, Map)}
     */
    @Deprecated
    public static boolean isLanrabexGcmMessage(@NonNull Context context, @NonNull String from,
                                                @NonNull Map<String, String> data) {
        return isLanrabexPushMessage(context, from, data);
    }

    /**
     * @param context - application context
     * @param from    - senderId
     * @param data    - push message data
     * @return - true (if push message data contains expected data)
     */
    public static boolean isLanrabexPushMessage(@NonNull Context context, @NonNull String from,
                                                 @NonNull Bundle data) {
        // Bundle values are read with getString, so non-string values become null entries in the
        // map.
        @SuppressLint("UseSparseArrays") Map<String, String> map = new HashMap<>();

        for (String key : data.keySet()) {
            map.put(key, data.getString(key));
        }

        return isLanrabexPushMessage(context, from, map);
    }

    /**
     * @deprecated - use {@link NotificationFactory#isLanrabexPushMessage(Context, String, Bundle)}
     */
    @Deprecated
    public static boolean isLanrabexGcmMessage(@NonNull Context context, @NonNull String from,
                                                @NonNull Bundle data) {
        return isLanrabexPushMessage(context, from, data);
    }

    /**
     * Allows to deliver push message to NotificationFactory manually
     *
     * @param context current context
     * @param from    from
     * @param data    message data
     * @deprecated use deliverPushMessageIntent method
     */
    @Deprecated
    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String from,
                                               @NonNull Map<String, String> data) {
        deliverPushMessageIntent(context, from, data);
    }

    /**
     * Allows to deliver push message to NotificationFactory manually
     *
     * @param context current context
     * @param from    from
     * @param data    message data
     */
    public static void deliverPushMessageIntent(@NonNull Context context, @Nullable String from,
                                               @NonNull Map<String, String> data) {
        // The received event is best effort: a failure is logged and the message is still handled.
        checkInitialized(context);
        try {
            get(context).collectEvent("PushReceivedUnknown", from);
        } catch (Exception e) {
            Logger.error("NotificationFactory", e, "Error while send event about deliver message intent");
        }
        AppComponentHolder.handlePushMessage(context, data);
    }

    /**
     * Allows to deliver push message to NotificationFactory manually
     *
     * @param context current context
     * @param from    from
     * @param data    message data
     * @deprecated use deliverPushMessageIntent method
     */
    @Deprecated
    public static void deliverGcmMessageIntent(@NonNull Context context, @NonNull String from,
                                               @NonNull Bundle data) {
        deliverPushMessageIntent(context, from, data);
    }

    /**
     * Allows to deliver push message to NotificationFactory manually
     *
     * @param context current context
     * @param from    from
     * @param data    message data
     */
    public static void deliverPushMessageIntent(@NonNull Context context, @Nullable String from,
                                                @NonNull Bundle data) {
        checkInitialized(context);

        try {
            // A null sender is reported as an empty string here, unlike the Map overload, which
            // passes it through.
            get(context).collectEvent("PushReceivedUnknown", from == null ? "" : from);
        } catch (Exception e) {
            Logger.error("NotificationFactory", e, "Error while send event about deliver message intent");
        }

        Map<String, String> map = new HashMap<>();

        for (String key : data.keySet()) {
            map.put(key, data.getString(key));
        }
        AppComponentHolder.handlePushMessage(context, map);
    }

    /**
     * Refresh current push token immediately;
     * <p>
     * Use it only if you realize what it means
     */
    public static void refreshPushToken(@NonNull Context context) {
        checkInitialized(context);

        // check installation has been completed
        if (AppComponentHolder.hasInstallation(context)) {
            // refresh current push token
            Map<String, String> params = Collections.singletonMap("gcm_token_check_type", JobType.ONCE.name());

            // The refresh runs asynchronously as a one-time token check.
            IntentProcessWorker.enqueueAction(context, MessageType.GCM_REFRESH_TOKEN.name(), params);
        }
    }

    /**
     * @deprecated use refreshPushToken method
     */
    @Deprecated
    public static void refreshGcmToken(@NonNull Context context) {
        checkInitialized(context);

        // check installation has been completed
        if (AppComponentHolder.hasInstallation(context)) {
            // refresh current push token
            Map<String, String> params = Collections.singletonMap("gcm_token_check_type", JobType.ONCE.name());

            IntentProcessWorker.enqueueAction(context, MessageType.GCM_REFRESH_TOKEN.name(), params);
        }
    }

    public static void deletePushToken(@NonNull Context context) {
        checkInitialized(context);

        // delete current push token (internal api)
        try {
            // An IdException from resolving or deleting is printed and swallowed, so callers are
            // not told of failure.
            AppComponentHolder.getComponentHolder().resolvePlatformManager().deleteToken(context);
        } catch (IdException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns notify platform name, or "unknown" if it can't be resolved
     */
    @NonNull
    public static String getPlatformName() {
        String managerName = "unknown";

        try {
            // Any exception during resolution falls back to "unknown".
            managerName = AppComponentHolder.getComponentHolder().resolvePlatformManager().getName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return managerName;
    }

    /**
     * Checks initialization state
     */
    public static boolean checkInitialized(Context context) {
        // Returns false when this call had to start initialization, so callers can tell a late
        // start.
        if (!initialized.get()) {
            initialize(context);
            Logger.warning("NotificationFactory", "Lanrabex must be initialized with initialize() method before this call");

            return false;
        }
        return true;
    }

    /**
     * Resets current lanrabex instance inside application
     *
     * @param context current context
     */
    public static void reset(@NonNull Context context) {
        // Reset happens only if already initialized; a first call here just initializes.
        if (checkInitialized(context)) {
            AppComponentHolder.getAppComponent(context).get().reset();
        }
    }

    public static void injectApi(@NonNull EmptyBase client) {
        component.inject(client);
    }

    public static String getApiHost() {
        NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();

        // Reads the host from whatever api config is current, developer or custom.
        return componentHolder.contextHolder.apiConfig.getApiHost();
    }

    public static String getPrintableVersion() {
        // Locale.US keeps the version code formatted with ASCII digits.
        return String.format(Locale.US, "Host: %s\n VersionName: %s\n VersionCode: %d\n Debug: %s",
                getApiHost(), "0.2.22", 2022, Boolean.FALSE);
    }

    /**
     * Ensures building of API component when it was lost
     */
    public static void ensureComponent(Context context) {
        // Same double-checked build as get(), run as the first queued initializer.
        if (component == null) {
            synchronized (AppComponentHolder.class) {
                if (component == null) {
                    AppComponent appComponent = AppComponentHolder.getAppComponent(context);
                    NotifyComponent componentHolder = AppComponentHolder.getComponentHolder();
                    AppComponent checkedAppComponent = Preconditions.checkNotNull(appComponent);
                    NotifyComponent checkedComponentHolder = Preconditions.checkNotNull(componentHolder);
                    if (checkedComponentHolder == null) {
                        checkedComponentHolder = new NotifyComponent();
                    }
                    Preconditions.checkBuilderRequirement(checkedAppComponent, AppComponent.class);
                    NotificationFactory.component = new NotifyApiComponentImpl(checkedComponentHolder, checkedAppComponent);
                }
            }
        }
        NotificationFactory.component.get();
    }
}
