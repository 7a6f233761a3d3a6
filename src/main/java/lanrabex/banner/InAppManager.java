/*
 * Keeps one live NotifyInAppLogic per in-app notification key and mirrors each logic's data in a
 * preferences-backed table. The dispatcher feeds handleMessage, which either changes that set or
 * forwards the message to one logic or to all of them. onInAppMessage builds or replaces entries
 * from push messages and from fetch responses. A user-id change, an incorrect signature or a
 * deleted message removes entries through removeInApp. fetchInApps reports each known in-app id
 * with its timestamp to the server. If the instance secret must be sent first, the fetch is
 * postponed via fetchPending and retried when an InstanceApiResponse arrives.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import lanrabex.api.ApiRequestFactory;
import lanrabex.component.CoreState;
import lanrabex.context.RequestSender;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.DeliveryMode;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.events.AppStateTracker;
import lanrabex.events.EventManager;
import lanrabex.inapp2.InAppObjectsTable;
import lanrabex.logic.NotifyInAppLogic;
import lanrabex.logic.BaseNotifyLogic;
import lanrabex.network.RequestScheduler;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class InAppManager implements MessageHandler {

    /**
     * Also passed as the tag to MessageFactory.getType and RequestScheduler.schedule.
     */
    protected static final String LOG_TAG = "NotifyInAppManager";

    /**
     * Live logics keyed by notification key. addLogic adds them and only removeInApp(String) takes
     * them out. Loops that may remove entries iterate over a copy of the values.
     */
    public final HashMap<String, NotifyInAppLogic> inAppLogics = new HashMap<String, NotifyInAppLogic>();
    public final MessageDispatcher messageBus;
    /**
     * Built from the preferences store in the constructor. Callers invoke load() before reading
     * items, so they see the persisted state rather than a stale copy.
     */
    public final InAppObjectsTable inAppStorage;
    public final Lazy<EventManager> analytics;
    public final Lazy<AppStateTracker> appStateTracker;
    public final Lazy<ApiRequestFactory> inAppApi;
    public final Lazy<RequestSender> requestSender;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final NotifyApiComponent apiComponent;
    public final CoreState settings;
    /**
     * Set when fetchInApps has to wait for the instance secret. The next InstanceApiResponse in
     * SERVER_ACTION_RESULT clears it and repeats the fetch.
     */
    public boolean fetchPending = false;

    public InAppManager(MessageDispatcher messageBus,
                        Lazy<RequestSender> requestSender,
                        Lazy<ApiRequestFactory> inAppApi,
                        Lazy<NotifyApiSettings> apiSettings,
                        Lazy<EventManager> analytics,
                        Lazy<AppStateTracker> appStateTracker,
                        CoreState settings,
                        KeyValueStore preferences,
                        NotifyApiComponent apiComponent) {
        this.messageBus = messageBus;
        this.requestSender = requestSender;
        this.inAppApi = inAppApi;
        this.apiSettings = apiSettings;
        this.settings = settings;
        this.inAppStorage = new InAppObjectsTable(preferences);
        this.apiComponent = apiComponent;
        this.analytics = analytics;
        this.appStateTracker = appStateTracker;
    }

    /**
     * Returns true when the message was consumed. Unknown types, unsupported push content and
     * unmatched ids fall through to false.
     */
    @Override
    public final boolean handleMessage(Message message) {
        // Extended delivery detail is requested only in debug mode.
        MessageType type = MessageFactory.getType(message, LOG_TAG, settings.debugMode ? DeliveryMode.EXTENDED : DeliveryMode.NONE);
        switch (type) {
            case APP_STATE_TRACKER_APP_OPENED: {
                // This local shadows the CoreState field named settings for the rest of this case.
                NotifyApiSettings settings = apiSettings.get();
                // Opening the app triggers a fetch only when the API settings say one is due.
                // Otherwise the message is left unhandled.
                if (settings.shouldFetchInApp()) {
                    fetchInApps();
                    return true;
                }
                return false;
            }
            case NOTIFY_INAPP_FETCH_DATA: {
                fetchInApps();
                return true;
            }
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                NotifyGcmMessage gcmMessage = MessageFactory.getPayload(message);
                Logger.d(LOG_TAG, "handle message %s", gcmMessage);
                ru.pelraro.lanrabex.gcm.MessageType messageType;
                // requireType throws for content it cannot classify, and such push messages are
                // reported as unhandled.
                try {
                    messageType = gcmMessage.requireType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    Logger.w(LOG_TAG, "This type %s is not supported", gcmMessage);
                    return false;
                }
                if (messageType == ru.pelraro.lanrabex.gcm.MessageType.INAPP) {
                    onInAppMessage(gcmMessage);
                    return true;
                }
                if (messageType == ru.pelraro.lanrabex.gcm.MessageType.FETCH_CONTENT) {
                    fetchInApps();
                    return true;
                }
                return false;
            }
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                // The payload is a notification id. The logic's in-memory data is written back to
                // storage only when both a stored row and a live logic exist for that id.
                String id = MessageFactory.getPayload(message);
                inAppStorage.load();
                NotifyInAppLogicData logicData = inAppStorage.items.get(id);
                NotifyInAppLogic logic = inAppLogics.get(id);
                if (logicData != null && logic != null) {
                    inAppStorage.put(id, (NotifyInAppLogicData) logic.logicData);
                    return true;
                }
                return false;
            }
            case NOTIFY_API_CHANGE_USER_ID: {
                // Copied because removeInApp deletes from inAppLogics while the loop runs.
                for (final NotifyInAppLogic logic : new ArrayList<NotifyInAppLogic>(inAppLogics.values())) {
                    removeInApp(logic.logicData.getMessage());
                }
                return true;
            }
            case SERVER_ACTION_RESULT: {
                ResponseBase responseBase = MessageFactory.getPayload(message);
                boolean result = false;

                // Only a valid in-app response with a non-null message list counts as handled. An
                // empty list still counts and still triggers the update broadcast below.
                if (responseBase instanceof NotifyInAppResponse && responseBase.isValid()) {
                    NotifyInAppResponse inAppResponse = (NotifyInAppResponse) responseBase;
                    if (inAppResponse.getInappMessages() != null) {
                        for (NotifyGcmMessage gcmMessage : inAppResponse.getInappMessages()) {
                            onInAppMessage(gcmMessage);
                        }

                        // The update is posted for every live logic, not only for those named in
                        // the response.
                        for (NotifyInAppLogic logic : inAppLogics.values()) {
                            messageBus.post(MessageFactory.create(MessageType.NOTIFY_INAPP_UPDATED, logic.logicData.getKey()));
                        }
                        result = true;
                    }
                }

                // Any other response is consumed only if it is an InstanceApiResponse, whether or
                // not a fetch was pending.
                if (!result) {
                    boolean instanceUpdateSuccess = false;
                    if (responseBase instanceof InstanceApiResponse) {
                        instanceUpdateSuccess = true;
                        // Retry a fetch that was postponed until the instance secret was sent
                        if (fetchPending) {
                            fetchPending = false;
                            fetchInApps();
                        }
                    }

                    if (!instanceUpdateSuccess) {
                        return false;
                    }
                }

                return true;
            }
            case NOTIFY_INCORRECT_SIGNATURE: {
                // Copied for the same reason as in the user-id case: removeInApp mutates the map
                // during the loop.
                for (final NotifyInAppLogic logic : new ArrayList<NotifyInAppLogic>(inAppLogics.values())) {
                    removeInApp(logic.logicData.getMessage());
                }
                return true;
            }
            // These types are broadcast to every live logic.
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
            case NOTIFY_INAPP_REMOVE:
            case NOTIFY_INAPP_UPDATED:
            case NOTIFY_DOWNLOAD_BATCH: {
                return dispatchToAllLogics(message);
            }
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_IMAGE_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                // The payload is a Bundle whose "notification_id" entry selects the target logic.
                Bundle data = MessageFactory.getPayload(message);
                return dispatchToLogic(message, data.getString("notification_id"));
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // Here the Bundle is read from payload index 0 instead of the single payload.
                Bundle data = MessageFactory.getPayload(message, 0);
                return dispatchToLogic(message, data.getString("notification_id"));
            }
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE: {
                // The payload at index 0 is the notification id itself.
                return dispatchToLogic(message, MessageFactory.<String>getPayload(message, 0));
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                return dispatchToLogic(message, MessageFactory.<String>getPayload(message));
            }
        }
        return false;
    }

    /**
     * Returns false when no logics exist. Otherwise it returns the AND of all results, so true,
     * false, true gives false. A logic that throws IllegalContentException is logged and leaves
     * the result unchanged, and the rest still run. The LinkedList copy lets handlers add or
     * remove logics during the loop.
     */
    public final boolean dispatchToAllLogics(Message message) {
        if (inAppLogics.isEmpty()) {
            return false;
        }

        boolean logicsResult = true;
        for (BaseNotifyLogic inAppLogic : new LinkedList<BaseNotifyLogic>(inAppLogics.values())) {
            try {
                logicsResult &= inAppLogic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                ErrorLogger.logError(LOG_TAG, e, "Error while processing %s on message logic %s", message, inAppLogic.logicData.getKey());
            }
        }
        return logicsResult;
    }

    /**
     * Returns false for a null or empty id, an id with no live logic, or a logic that throws
     * IllegalContentException. Otherwise it returns that logic's own result.
     */
    public final boolean dispatchToLogic(Message message, String id) {
        boolean result = false;
        if (!TextUtils.isEmpty(id)) {
            BaseNotifyLogic logic = inAppLogics.get(id);
            if (logic != null) {
                try {
                    result = logic.handleMessage(message);
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    ErrorLogger.logError(LOG_TAG, e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
                    result = false;
                }
            } else {
                Logger.d(LOG_TAG, "Notification with id %s not found", id);
            }
        }
        return result;
    }

    /**
     * The logic is put into the map before initialize(). If initialize fails, removeInApp(key)
     * finds and drops that half-built entry along with its stored row. If the constructor itself
     * throws, nothing was put, so any earlier logic under the same key is removed instead. Either
     * failure is logged and counted as an "Invalid" error event.
     */
    public final void addLogic(NotifyInAppLogicData message) {
        try {
            NotifyInAppLogic newLogic = new NotifyInAppLogic(message, apiComponent);
            inAppLogics.put(message.getKey(), newLogic);
            newLogic.initialize();
        } catch (Exception e) {
            ErrorLogger.logError(LOG_TAG, e, "Failed to init notify inapp logic %s (%s)", message.getKey(), message.getMessage().getMetadataJson());
            analytics.get().collectEvent("NotifyMessageErrorType", "Invalid", null, message.getMessage().getMetadataJson(), 1);
            removeInApp(message.getKey());
        }
    }

    /**
     * A deleted message goes straight to removal. Otherwise the message is timestamped, combined
     * with any stored data for the same notify id and the current session id, persisted, and
     * turned into a live logic. The logic replaces any previous one under its key.
     */
    public final void onInAppMessage(NotifyGcmMessage inApp) {
        if (inApp.isDeleted()) {
            removeInApp(inApp);
            return;
        }

        // A zero timestamp is taken to mean unset and is replaced with the local receipt time.
        if (inApp.getTimestamp() == 0) {
            inApp.setTimestamp(System.currentTimeMillis());
        }

        inAppStorage.load();
        // The stored data for this notify id, or null if none exists, is passed to the new logic
        // data.
        NotifyInAppLogicData oldLogicData = inAppStorage.items.get(inApp.getNotifyId());
        NotifyInAppLogicData logicData = new NotifyInAppLogicData(inApp, oldLogicData, appStateTracker.get().getSession().getSessionId());

        // Reloaded before the presence check, which decides between the "Updated" and "Received"
        // status events.
        inAppStorage.load();
        if (inAppStorage.items.containsKey(logicData.getKey())) {
            if (logicData.getMessage().isDeleted()) {
                messageBus.post(MessageFactory.create(MessageType.NOTIFY_INAPP_REMOVE, logicData.getKey()));
            }
            analytics.get().collectEvent("InAppStatus", "Updated", null, inApp.getMetadataJson(), 1);
        } else {
            analytics.get().collectEvent("InAppStatus", "Received", null, inApp.getMetadataJson(), 1);
        }
        // Storage is written before addLogic. If addLogic fails, its removeInApp(key) call can
        // still delete this row.
        inAppStorage.put(logicData.getKey(), logicData);
        addLogic(logicData);
    }

    /**
     * Posts NOTIFY_INAPP_REMOVE and logs a "Removed" event only when a live logic existed for the
     * notify id. Otherwise the call is a silent no-op.
     */
    public final void removeInApp(NotifyGcmMessage message) {
        Logger.d(LOG_TAG, "Handle remove inapp %s", message.getNotifyId());
        boolean result = removeInApp(message.getNotifyId());
        if (result) {
            messageBus.post(MessageFactory.create(MessageType.NOTIFY_INAPP_REMOVE, message.getNotifyId()));
            analytics.get().collectEvent("InAppStatus", "Removed", null, message.getMetadataJson(), 1);
        }
    }

    /**
     * The stored row is deleted only when a live logic was present. A row with no matching live
     * logic is left in storage.
     */
    private boolean removeInApp(String id) {
        boolean result = false;
        if (inAppLogics.remove(id) != null) {
            inAppStorage.remove(id);
            Logger.d(LOG_TAG, "InApp with id %s removed", id);
            result = true;
        }
        return result;
    }

    /**
     * There are three outcomes. A fetch is postponed while the instance secret is pending, sent
     * when a non-empty user id exists, and otherwise skipped with a debug log.
     */
    public final void fetchInApps() {
        Logger.d(LOG_TAG, "Handle request update inapp");
        NotifyApiSettings apiSettings = this.apiSettings.get();
        if (apiSettings.needToSendInstanceSecret()) {
            fetchPending = true;
            // Asks the settings side to send the instance secret now. The matching
            // InstanceApiResponse then restarts this fetch through fetchPending.
            messageBus.post(MessageFactory.create(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null));
            Logger.i(LOG_TAG, "Instance secret need to send. When instance secret send, retry fetch");
        } else if (apiSettings.getUserId() != null
                && !TextUtils.isEmpty(apiSettings.getUserId().first)) {
            // Each live logic contributes its notify id and in-app timestamp. A message without an
            // InApp part is logged and left out, so the list can be shorter than the map.
            ArrayList<RequestTimestamp> inapps = new ArrayList<RequestTimestamp>(inAppLogics.size());
            for (NotifyInAppLogic logic : inAppLogics.values()) {
                NotifyGcmMessage message = logic.logicData.getMessage();
                NotifyGcmMessage.InApp inApp = message.getInApp();
                if (inApp == null) {
                    ErrorLogger.logError(LOG_TAG, new IllegalArgumentException(), "Not found InApp in InApp message %s", message.getNotifyId());
                } else {
                    inapps.add(new RequestTimestamp(message.getNotifyId(), inApp.getTimestamp()));
                }
            }
            // The fetch time is recorded before the request is scheduled.
            apiSettings.markLastFetchInApp();
            Logger.d(LOG_TAG, "Request inapp data with inapps: %s", Arrays.toString(inapps.toArray()));
            RequestScheduler.schedule(LOG_TAG, requestSender.get(), inAppApi.get().inAppApiRequest(inapps));
        } else {
            Logger.d(LOG_TAG, "Can't execute update InApp without userid!");
        }
    }
}
