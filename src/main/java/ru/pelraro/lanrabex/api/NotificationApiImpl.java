/*
 * Turns public notification and analytics calls into Messages and handles those same Messages
 * later in handleMessage, where each one is forwarded to a lazily fetched collaborator such as the
 * event storage, the settings, the push token registrar or the user property setter. Callers
 * validate the input, pick a MessageType and pack payloads in a fixed order, and handleMessage
 * reads them back by the same positional index, so the two sides must change together. The
 * constructor hands this object to the core, and initialize then registers it as the handler for
 * its twelve message types. Most requests go through core.getDispatcher(); a few are posted on
 * messageBus instead.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lanrabex.banner.InAppComponent;
import lanrabex.component.NotifyCore;
import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.dispatch.DeliveryMode;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventStorage;
import lanrabex.gcm.GcmRegistrar;
import lanrabex.image.ImageDownloadManager;
import lanrabex.permission.Logger;
import lanrabex.tracking.TrackingNameHolder;
import lanrabex.tracking.TrackingNameMap;

import ru.pelraro.notify.core.api.ApiGroup;

/**
 * Plays three roles: the ApiGroup part (getPlugins, initialize), the NotificationApi calls apps
 * make, and the MessageHandler that processes the queued requests.
 */
public final class NotificationApiImpl implements ApiGroup, NotificationApi, MessageHandler {

    @NonNull
    public final Lazy<InAppComponent> notifyManagerProvider;

    @NonNull
    public final Lazy<GcmRegistrar> pushTokenProvider;

    @NonNull
    public final Lazy<ImageDownloadManager> downloadManagerProvider;

    @NonNull
    public final Lazy<ApplicationEnvironment> instanceIdProvider;

    @NonNull
    public final Lazy<EventStorage> eventCollectorProvider;

    @NonNull
    public final Lazy<NotifyApiSettings> settingsProvider;

    /**
     * The raw-typed Lazy fields like this one are read only by getPlugins, which lists them for
     * the core.
     */
    @NonNull
    public final Lazy messagePlugin;

    @NonNull
    public final Lazy statsPlugin;

    @NonNull
    public final Lazy requestSenderPlugin;

    @NonNull
    public final Lazy networkManagerPlugin;

    @NonNull
    public final Lazy eventPlugin;

    /**
     * Used only when a NOTIFY_API_SET_USER_PROPERTY message is handled; getPlugins does not list
     * it.
     */
    @NonNull
    public final Lazy<UserPropertySetter> userPropertySetterProvider;

    @NonNull
    public final Lazy componentCallbacksPlugin;

    @NonNull
    public final Lazy installReferrerPlugin;

    /**
     * Written directly on the caller's thread by setTrackingNameMap, without any message.
     */
    @NonNull
    public final TrackingNameHolder trackingNameHolder;

    /**
     * Used to register this handler in initialize, and to post the asynchronous
     * allowDeviceIdTracking and setUserProperty requests; the other requests go through
     * core.getDispatcher().
     */
    @NonNull
    public final MessageDispatcher messageBus;

    @NonNull
    public final NotifyCore core;

    /**
     * Its debugMode flag picks the delivery mode in handleMessage and decides whether
     * queryStoredEvents returns real data.
     */
    @NonNull
    public final CoreState configHolder;

    public NotificationApiImpl(@NonNull MessageDispatcher messageDispatcher,
      @NonNull NotifyCore core,
      @NonNull CoreState configHolder,
      @NonNull Lazy<ApplicationEnvironment> instanceIdProvider,
      @NonNull Lazy eventPlugin,
      @NonNull Lazy requestSenderPlugin,
      @NonNull Lazy<EventStorage> eventCollectorProvider,
      @NonNull Lazy<NotifyApiSettings> settingsProvider,
      @NonNull Lazy<GcmRegistrar> pushTokenProvider,
      @NonNull Lazy statsPlugin,
      @NonNull Lazy messagePlugin,
      @NonNull Lazy networkManagerPlugin,
      @NonNull Lazy<InAppComponent> notifyManagerProvider,
      @NonNull Lazy<ImageDownloadManager> downloadManagerProvider,
      @NonNull TrackingNameHolder trackingNameHolder,
      @NonNull Lazy componentCallbacksPlugin,
      @NonNull Lazy installReferrerPlugin,
      @NonNull Lazy<UserPropertySetter> userPropertySetterProvider) {

        this.configHolder = configHolder;
        this.instanceIdProvider = instanceIdProvider;
        this.eventPlugin = eventPlugin;
        this.messageBus = messageDispatcher;
        this.core = core;
        this.requestSenderPlugin = requestSenderPlugin;
        this.eventCollectorProvider = eventCollectorProvider;
        this.settingsProvider = settingsProvider;
        this.pushTokenProvider = pushTokenProvider;
        this.statsPlugin = statsPlugin;
        this.messagePlugin = messagePlugin;
        this.networkManagerPlugin = networkManagerPlugin;
        this.notifyManagerProvider = notifyManagerProvider;
        this.downloadManagerProvider = downloadManagerProvider;
        this.trackingNameHolder = trackingNameHolder;
        this.componentCallbacksPlugin = componentCallbacksPlugin;
        this.installReferrerPlugin = installReferrerPlugin;
        this.userPropertySetterProvider = userPropertySetterProvider;
        // Comes after every field assignment, so any call the core makes back into this object
        // already sees its fields set.
        core.addApiGroup(this);
    }

    /**
     * Rejects a null or empty name at once on the caller's thread. The actual collection happens
     * later, when handleMessage reads payloads 0 to 3 in the same order they are packed here.
     */
    public final void collectEventInternal(@NonNull String eventName,
                   @Nullable Object eventValue,
                   @Nullable Map eventParams,
                   boolean userIdTrackingAllowed) {

        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        Message message = MessageFactory.create(
                MessageType.NOTIFY_API_COLLECT_EVENT,
                eventName,
                eventValue,
                eventParams,
                userIdTrackingAllowed);
        core.getDispatcher().sendMessage(message);
    }

    /**
     * Common for collectEvent and setProperty methods.
     * Add key prefix and choose proper message type using input arguments.
     */
    public final void collectParamsInternal(@NonNull String key,
                   @Nullable Map eventParams,
                   boolean collectProperty,
                   boolean userIdTrackingAllowed) {

        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }

        Message message;
        // With no parameters, only the bare key is sent, with a null value.
        if (eventParams == null || eventParams.isEmpty()) {
            // Empty or null single key-value pair
            if (collectProperty) {
                message = MessageFactory.create(
                        MessageType.NOTIFY_API_SET_PROPERTY,
                        key,
                        null,
                        userIdTrackingAllowed);
            } else {
                message = MessageFactory.create(
                        MessageType.NOTIFY_API_COLLECT_EVENT,
                        key,
                        null,
                        null,
                        userIdTrackingAllowed);
            }
        } else if (eventParams.size() == 1) {
            // Single key-value pair
            Entry pair = (Entry) eventParams.entrySet().iterator().next();
            // The prefix and the map key are joined with no separator, e.g. key "screen_" and
            // {"name": "main"} give "screen_name" with value "main". A key that is not a String
            // fails this cast with ClassCastException.
            final String firstKey = key + (String) pair.getKey();
            Object firstValue = pair.getValue();
            if (collectProperty) {
                // Only three payloads here (key, value, flag), which matches the indices 0 to 2
                // that the NOTIFY_API_SET_PROPERTY case reads.
                message = MessageFactory.create(
                        MessageType.NOTIFY_API_SET_PROPERTY,
                        firstKey,
                        firstValue,
                        userIdTrackingAllowed);
            } else {
                message = MessageFactory.create(
                        MessageType.NOTIFY_API_COLLECT_EVENT,
                        firstKey,
                        firstValue,
                        null,
                        userIdTrackingAllowed);
            }
        } else {
            // Event batch
            Map batch = new HashMap();
            // Each key gets the same prefix in a new map, e.g. "x_" with {"a": 1, "b": 2} becomes
            // {"x_a": 1, "x_b": 2}; the caller's map itself is not sent.
            Set<Entry<String, Object>> set = eventParams.entrySet();
            for (Entry<String, Object> pair : set) {
                batch.put(key + pair.getKey(), pair.getValue());
            }
            // The collectProperty flag only selects the message type; the batch is built the same
            // way for properties and events.
            if (collectProperty) {
                message = MessageFactory.create(
                        MessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                        batch,
                        userIdTrackingAllowed);
            } else {
                message = MessageFactory.create(
                        MessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                        batch,
                        userIdTrackingAllowed);
            }
        }

        core.getDispatcher().sendMessage(message);
    }

    @Override
    public void collectEvent(@NonNull String eventName) {
        collectEventInternal(eventName, null, null, false);
    }

    @Override
    public void collectEvent(@NonNull String eventName, boolean userIdTrackingAllowed) {
        collectEventInternal(eventName, null, null, userIdTrackingAllowed);
    }

    @Override
    public void collectEvent(@NonNull String eventName, @Nullable Bundle bundle) {
        collectEvent(eventName, bundle, false);
    }

    /**
     * Bundle keys are appended to the event name the same way collectParamsInternal prefixes map
     * keys, e.g. "purchase" with {"_sku": "A"} becomes the single event "purchase_sku" with value
     * "A".
     */
    @Override
    public void collectEvent(@NonNull String eventName,
                             @Nullable Bundle bundle,
                             boolean userIdTrackingAllowed) {

        Message message;
        // With a null or empty bundle, the name alone is collected with a null value.
        if (bundle == null || bundle.isEmpty()) {
            message = MessageFactory.create(
                    MessageType.NOTIFY_API_COLLECT_EVENT,
                    eventName,
                    null,
                    null,
                    userIdTrackingAllowed);
        } else if (bundle.size() == 1) {
            final String key = bundle.keySet().iterator().next();
            message = MessageFactory.create(
                    MessageType.NOTIFY_API_COLLECT_EVENT,
                    eventName + key,
                    bundle.get(key),
                    null,
                    userIdTrackingAllowed);
        } else {
            // With two or more keys, each becomes its own prefixed entry in one batch message.
            Map batch = new HashMap();
            for (String key : bundle.keySet()) {
                batch.put(eventName + key, bundle.get(key));
            }
            message = MessageFactory.create(
                    MessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                    batch,
                    userIdTrackingAllowed);
        }

        core.getDispatcher().sendMessage(message);
    }

    @Override
    public void collectEvent(@NonNull String eventName, @Nullable Object eventValue) {
        collectEventInternal(eventName, eventValue, null, false);
    }

    @Override
    public void collectEvent(@NonNull String eventName,
                             @Nullable Object eventValue,
                             boolean userIdTrackingAllowed) {

        collectEventInternal(eventName, eventValue, null, userIdTrackingAllowed);
    }

    @Override
    public void collectEvent(@NonNull String eventName,
                             @Nullable Object eventValue,
                             @Nullable Map eventParams) {
       collectEventInternal(eventName, eventValue, eventParams, false);
    }

    @Override
    public void collectEvent(@NonNull String eventName,
                             @Nullable Object eventValue,
                             @Nullable Map eventParams,
                             boolean userIdTrackingAllowed) {

        collectEventInternal(eventName, eventValue, eventParams, userIdTrackingAllowed);
    }

    @Override
    public void collectEvent(@NonNull String eventName, @Nullable Map eventParams) {
        collectEventInternal(eventName, null, eventParams, false);
    }

    @Override
    public void collectEvent(@NonNull String eventName,
                             @Nullable Map eventParams,
                             boolean userIdTrackingAllowed) {

        collectEventInternal(eventName, null, eventParams, userIdTrackingAllowed);
    }

    @Override
    public void collectEventObjects(@NonNull String key, @Nullable Map eventParams) {
        collectParamsInternal(key, eventParams, false, false);
    }

    @Override
    public void collectEventObjects(@NonNull String key,
                                    @Nullable Map eventParams,
                                    boolean userIdTrackingAllowed) {

        collectParamsInternal(key, eventParams, false, userIdTrackingAllowed);
    }

    @Override
    public void collectEventParams(@NonNull String key, @Nullable Map stringParams) {
        collectParamsInternal(key, stringParams, false, false);
    }

    @Override
    public void collectEventParams(@NonNull String key,
                                   @Nullable Map stringParams,
                                   boolean userIdTrackingAllowed) {

        collectParamsInternal(key, stringParams, false, userIdTrackingAllowed);
    }

    @Override
    public void collectEventBatch(@Nullable Map events) {
        collectEventBatch(events, false);
    }

    /**
     * A null or empty map is dropped silently, with no exception and no message. A non-empty map
     * is sent as given, without key prefixing.
     */
    @Override
    public void collectEventBatch(@Nullable Map events, boolean userIdTrackingAllowed) {
        if (events != null && !events.isEmpty()) {
            final Message message = MessageFactory.create(
                    MessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                    events,
                    userIdTrackingAllowed);
            core.getDispatcher().sendMessage(message);
        }
    }

    /**
     * Both branches send the same NOTIFY_API_SET_USER_ID message. In the sync branch the caller
     * blocks on get() until sendBlocking finishes on the worker thread.
     */
    @Override
    public void setUserId(@Nullable String newId, boolean sync) {
        if (sync) {
            // A new single-thread pool is created on every sync call and is shut down once the
            // call is done.
            final ExecutorService service = Executors.newFixedThreadPool(1);
            try {
                service.submit(() -> {
                    final Message message = MessageFactory.create(
                            MessageType.NOTIFY_API_SET_USER_ID, newId);
                    core.getDispatcher().sendBlocking(message);
                }).get();
            } catch (Exception e) {
                Logger.error("NotificationApi", "Failed to run setUserId synchronous method", e);
            } finally {
                service.shutdown();
            }
        } else {
            final Message message = MessageFactory.create(
                    MessageType.NOTIFY_API_SET_USER_ID, newId);
            core.getDispatcher().sendMessage(message);
        }
    }

    /**
     * The listener is called later by handleMessage, not on this call's thread, so it must not
     * expect to run before this method returns.
     */
    @Override
    public void getLastUserId(@NonNull LastUserIdListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        final Message message = MessageFactory.create(
                MessageType.NOTIFY_API_REQUEST_USER_ID, listener);
        core.getDispatcher().sendMessage(message);
    }

    @NonNull
    @Override
    public String getInstanceId() {
        // Synchronous: the first call creates the lazy environment on the calling thread.
        return instanceIdProvider.get().getId();
    }

    @NonNull
    @Override
    public ImageDownloadManager getNotifyDownloadManager() {
        return downloadManagerProvider.get();
    }

    @Override
    public void getPushToken(@NonNull PushTokenListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non null");
        }

        final Message message = MessageFactory.create(
                MessageType.NOTIFY_API_REQUEST_PUSH_TOKEN, listener);
        core.getDispatcher().sendMessage(message);
    }

    /**
     * Follows the same blocking pattern as setUserId, with a fresh one-thread pool each time and
     * failures only logged. The asynchronous branch posts on messageBus rather than on the core
     * dispatcher.
     */
    @Override
    public void allowDeviceIdTracking(boolean allow, boolean sync) {
        if (sync) {
            final ExecutorService service = Executors.newFixedThreadPool(1);
            try {
                service.submit(() -> {
                    final Message message = MessageFactory.create(
                            MessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow);
                    core.getDispatcher().sendBlocking(message);
                }).get();
            } catch (Exception e) {
                Logger.error("NotificationApi",
                        "Failed to run allowDeviceIdTracking synchronous method",
                        e);
            } finally {
                service.shutdown();
            }
        } else {
            final Message message = MessageFactory.create(
                    MessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allow);
            messageBus.post(message);
        }
    }

    /**
     * Applied at once, without a message. If a TrackingNameMap already exists, its names are
     * replaced as well, so the holder and the live map stay in step; a null map is stored as
     * given.
     */
    @Override
    public void setTrackingNameMap(@Nullable Map trackingNameMap) {
        trackingNameHolder.trackingNameMap = trackingNameMap;
        TrackingNameMap nameMap = trackingNameHolder.nameMap;
        if (nameMap != null) {
            nameMap.names = trackingNameMap;
        }
    }

    @NonNull
    @Override
    public InAppComponent getNotifyManagerDebug() {
        return notifyManagerProvider.get();
    }

    /**
     * The listener is always answered, either with null when not in debug mode or with the stored
     * events.
     */
    @Override
    public void queryStoredEvents(@NonNull StoredEventListener listener) {
        final Message message = MessageFactory.create(
                MessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS, listener);
        core.getDispatcher().sendMessage(message);
    }

    /**
     * Returns true for each type it processes and false, after logging, for any other type. In
     * debug mode the type lookup uses DeliveryMode.EXTENDED, otherwise NONE.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {

        final DeliveryMode deliveryMode = configHolder.debugMode ?
                DeliveryMode.EXTENDED :
                DeliveryMode.NONE;
        final MessageType type = MessageFactory.getType(message, "NotificationApi", deliveryMode);
        switch (type) {
            case NOTIFY_API_COLLECT_EVENT: {

                String key = (String) MessageFactory.getPayload(message, 0);
                Object value = MessageFactory.getPayload(message, 1);
                Map eventParams = (Map) MessageFactory.getPayload(message, 2);
                // The flag is unboxed, so it must be packed as a Boolean; every sender in this
                // class passes a boolean or Boolean.FALSE.
                boolean userIdTrackingAllowed = (Boolean) MessageFactory.getPayload(message, 3);

                // For events the tracking flag maps to mode 4 and its absence to 0; the property
                // cases use 6 and 2, and the exception cases use 5.
                eventCollectorProvider.get().collectEvent(key, value, eventParams, null,
                        userIdTrackingAllowed ? 4 : 0
                );
                return true;
            }

            case NOTIFY_API_SET_PROPERTY: {
                String key = (String) MessageFactory.getPayload(message, 0);
                Object value = MessageFactory.getPayload(message, 1);
                boolean userIdTrackingAllowed = (Boolean) MessageFactory.getPayload(message, 2);

                eventCollectorProvider.get().collectEvent(key, value, null, null,
                        userIdTrackingAllowed ? 6 : 2
                );
                return true;
            }

            case NOTIFY_API_SET_PROPERTY_BATCH: {
                Object msgObj = message.obj;
                // Batches are unpacked by hand: obj must be an Object[] whose element 0 is the
                // map. Otherwise the error is logged with the type name from MESSAGE_TYPES and an
                // IllegalArgumentException leaves handleMessage.
                if (msgObj == null || !(msgObj instanceof Object[])) {
                    final String errorMessage = "Argument map must be non null";
                    Logger.log("MessageBusUtils", String.format(Locale.US,
                            "Argument map must be non null (%s)",
                            MessageFactory.MESSAGE_TYPES[message.what]));
                    throw new IllegalArgumentException(errorMessage);
                }
                Map batch = (Map) ((Object[]) msgObj)[0];
                boolean userIdTrackingAllowed = (Boolean) MessageFactory.getPayload(message, 1);

                // Reached from setPropertyBatch and from collectParamsInternal with more than one
                // entry; both always pack a false or caller-given flag at index 1.
                eventCollectorProvider.get().collectEventBatch(batch, null,
                        userIdTrackingAllowed ? 6 : 2
                );
                return true;
            }

            case NOTIFY_API_COLLECT_EVENT_BATCH: {
                Object msgObj = message.obj;
                if (msgObj == null || !(msgObj instanceof Object[])) {
                    final String errorMessage = "Argument map must be non null";
                    Logger.log("MessageBusUtils", String.format(Locale.US,
                            "Argument map must be non null (%s)",
                            MessageFactory.MESSAGE_TYPES[message.what]));
                    throw new IllegalArgumentException(errorMessage);
                }
                Map events = (Map) ((Object[]) msgObj)[0];
                boolean userIdTrackingAllowed = (Boolean) MessageFactory.getPayload(message, 1);

                eventCollectorProvider.get().collectEventBatch(events, null,
                        userIdTrackingAllowed ? 4 : 0
                );
                return true;
            }

            case NOTIFY_API_SET_USER_ID: {
                // Reads message.obj directly as the id; a null id from setUserId is passed on to
                // the settings unchanged.
                final String userId = (String) message.obj;
                settingsProvider.get().setUserId(userId);
                return true;
            }

            case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
                final Boolean allow = (Boolean) MessageFactory.getPayload(message);
                settingsProvider.get().allowDeviceIdTracking(allow);
                return true;
            }

            // Records the crash as an "UnhandledException" event whose value is the thread name
            // line plus the printed stack trace, cut to the first 500 characters, e.g. a
            // 1200-character trace keeps characters 0 to 499.
            case API_INTERNAL_UNHANDLED_EXCEPTION: {
                @SuppressWarnings("unchecked")
                Pair<Thread, Throwable> data = (Pair<Thread, Throwable>) MessageFactory.getPayload(message);
                final Thread thread = data.first;
                final Throwable exception = data.second;
                final Integer maxStacktraceLength = 500;
                String stackTrace = null;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                PrintStream printStream;
                try {
                    printStream = new PrintStream(stream, false, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.log("NotificationApi", "Unhandled exception: ", stackTrace);
                    eventCollectorProvider.get().collectEvent("UnhandledException",
                            stackTrace, null, null, 5);
                    return true;
                }

                try {
                    if (thread != null) {
                        printStream.append(thread.getName()).append("\n");
                    }
                    exception.printStackTrace(printStream);
                    stackTrace = stream.toString("UTF-8");
                    if (maxStacktraceLength != null) {
                        if (stackTrace.length() > maxStacktraceLength) {
                            stackTrace = stackTrace.substring(0, maxStacktraceLength);
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                } finally {
                    printStream.close();
                }
                Logger.log("NotificationApi", "Unhandled exception: ", stackTrace);
                eventCollectorProvider.get().collectEvent("UnhandledException",
                        stackTrace, null, null, 5);
                return true;
            }

            // Builds a one-line summary instead of a trace. For example, an IOException "disk"
            // with no cause on thread "main" gives "main: disk (java.io.IOException)". When there
            // is a cause, its class name is shown but the outer message is kept, and a null
            // throwable gives "Throwable is null".
            case API_INTERNAL_SILENT_EXCEPTION: {
                @SuppressWarnings("unchecked")
                Pair<Thread, Throwable> data = (Pair<Thread, Throwable>) MessageFactory.getPayload(message);
                final Thread thread = data.first;
                final Throwable throwable = data.second;
                String description = "Throwable is null";
                if (throwable != null) {
                    Throwable cause = throwable.getCause();
                    if (cause == null) {
                        cause = throwable;
                    }

                    description = String.format(Locale.US, "%s (%s)",
                            throwable.getMessage(), cause.getClass().getName());
                }
                if (thread != null) {
                    description = String.format(Locale.US, "%s: %s",
                            thread.getName(),
                            description);
                }
                Logger.log("NotificationApi", "Silent exception: ", description);
                eventCollectorProvider.get().collectEvent("SilentException",
                        description, null, null, 5);
                return true;
            }

            // The token lookup and the app's listener share one try, so an exception from either
            // is logged and the message still counts as handled.
            case NOTIFY_API_REQUEST_PUSH_TOKEN: {
                final PushTokenListener listener =
                        (PushTokenListener) MessageFactory.getPayload(message);
                try {
                    listener.onReceived(pushTokenProvider.get().getRegistrationId());
                } catch (Throwable t) {
                    Logger.error("NotificationApi", "Error in application's push token listener call", t);
                }
                return true;
            }

            case NOTIFY_API_REQUEST_USER_ID: {
                final LastUserIdListener listener =
                        (LastUserIdListener) MessageFactory.getPayload(message);
                try {
                    // A missing stored id is reported as (null, null); otherwise the listener gets
                    // the id and its Long second value.
                    Pair<String, Long> userPair = settingsProvider.get().getUserId();
                    if (userPair == null) {
                        listener.onReceived(null, null);
                    } else {
                        listener.onReceived(userPair.first, userPair.second);
                    }
                } catch (Throwable t) {
                    Logger.error("NotificationApi", "Error in application's user id listener call", t);
                }
                return true;
            }

            case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
                final StoredEventListener listener =
                        (StoredEventListener) MessageFactory.getPayload(message);

                // Outside debug mode the listener gets null at once, with no query to the event
                // storage.
                if (!configHolder.debugMode) {
                    listener.onReceived(null);
                } else {
                    // The adapter bridges the storage's callback type to the app's
                    // StoredEventListener.
                    eventCollectorProvider.get().queryPermanentEvents(null, null, new EventsListenerAdapter(listener));
                }
                return true;
            }

            case NOTIFY_API_SET_USER_PROPERTY: {
                @SuppressWarnings("unchecked")
                List<UserProperty> properties = (List<UserProperty>) MessageFactory.getPayload(message, 0);
                UserPropertyApi.OnResultListener listener =
                        (UserPropertyApi.OnResultListener) MessageFactory.getPayload(message, 1);
                userPropertySetterProvider.get().setUserProperty(properties, listener);
                return true;
            }

            default: {
                Logger.log("NotificationApi", "message %s is not supported",
                        type);
                return false;
            }
        }
    }

    @NonNull
    @Override
    public List getPlugins() {
        // Builds a new list on each call, in a fixed order of twelve lazies, and none of them is
        // resolved here.
        final List<Lazy> plugins = new LinkedList<>();
        plugins.add(eventCollectorProvider);
        plugins.add(settingsProvider);
        plugins.add(messagePlugin);
        plugins.add(pushTokenProvider);
        plugins.add(statsPlugin);
        plugins.add(requestSenderPlugin);
        plugins.add(notifyManagerProvider);
        plugins.add(eventPlugin);
        plugins.add(networkManagerPlugin);
        plugins.add(downloadManagerProvider);
        plugins.add(componentCallbacksPlugin);
        plugins.add(installReferrerPlugin);
        return plugins;
    }

    @Override
    public void initialize() {
        // Only these types reach this handler through messageBus; anything else that does arrive
        // falls into the default case of handleMessage.
        messageBus.register(
                Arrays.asList(
                        MessageType.NOTIFY_API_COLLECT_EVENT,
                        MessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
                        MessageType.NOTIFY_API_SET_PROPERTY,
                        MessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                        MessageType.NOTIFY_API_SET_USER_ID,
                        MessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
                        MessageType.NOTIFY_API_REQUEST_PUSH_TOKEN,
                        MessageType.NOTIFY_API_REQUEST_USER_ID,
                        MessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS,
                        MessageType.NOTIFY_API_SET_USER_PROPERTY,
                        MessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                        MessageType.API_INTERNAL_SILENT_EXCEPTION),
                this);
    }

    @Override
    public void setUserProperty(@NonNull UserProperty property,
                                @Nullable UserPropertyApi.OnResultListener listener) {
        // Wraps the single property in an immutable one-element list and uses the list path.
        setUserProperty(Collections.singletonList(property), listener);
    }

    @Override
    public void setUserProperty(@NonNull List<UserProperty> properties,
                                                 @Nullable UserPropertyApi.OnResultListener listener) {
        // Not validated here; the list and listener are posted as given and only unpacked in
        // handleMessage.
        final Message message = MessageFactory.create(
                MessageType.NOTIFY_API_SET_USER_PROPERTY,
                properties,
                listener);
        messageBus.post(message);
    }

    @Override
    public void setProperty(@NonNull String key, @Nullable Object propertyValue) {
        // The key is sent without a prefix, and the flag is always Boolean.FALSE, so the handler
        // uses mode 2.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must be non null");
        }
        Message message = MessageFactory.create(
                MessageType.NOTIFY_API_SET_PROPERTY,
                key,
                propertyValue,
                Boolean.FALSE);
        core.getDispatcher().sendMessage(message);
    }

    @Override
    public void setPropertyObjects(@NonNull String key, @Nullable Map properties) {
        // Same path as setPropertyParams: both prefix the map keys with key and never allow user
        // id tracking.
        collectParamsInternal(key, properties, true, false);
    }

    @Override
    public void setPropertyParams(@NonNull String key, @Nullable Map stringParams) {
        collectParamsInternal(key, stringParams, true, false);
    }

    @Override
    public void setPropertyBatch(@Nullable Map properties) {
        // An empty or null map is ignored silently. Otherwise the keys are sent without prefixing
        // and with the tracking flag off.
        if (properties == null || properties.isEmpty()) {
            return;
        }
        Message message =
                MessageFactory.create(
                        MessageType.NOTIFY_API_SET_PROPERTY_BATCH,
                        properties,
                        Boolean.FALSE);
        core.getDispatcher().sendMessage(message);
    }
}
