/*
 * Turns dispatcher messages into calls on per-notification logic objects. A NOTIFICATION push
 * builds its saved data, puts it in storage and creates a logic through createLogic. Later
 * messages carrying a notification id reach that logic through dispatchToLogic, which also
 * forwards each event to the app's push listener or queues it until one exists. Broadcast types go
 * to every logic through dispatchToAll. The logics map and storage share keys, and removeLogic,
 * the update-data case and API_RESET keep the two in step.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import dagger.Lazy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreState;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.DeliveryMode;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.events.EventStorage;
import lanrabex.logic.NotifyPushLogic;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import lanrabex.push.PushObjectsTable;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NotifyPushListener;

/**
 * Routes dispatcher messages to one NotifyPushLogic per notification id; logics holds the live
 * objects and storage holds their saved data under the same keys.
 */
public final class NotifyPushManager implements MessageHandler {

    /**
     * Messages that came before a push listener, each with its notification id; a copy is kept,
     * since a handled message is recycled. Null once they have been replayed.
     */
    public List<Pair<String, Message>> pendingMessages = new LinkedList<Pair<String, Message>>();

    /**
     * Live logics by key; createLogic inserts before initialize so a failing init can be undone by
     * removeLogic.
     */
    public final HashMap<String, NotifyPushLogic> logics = new HashMap<String, NotifyPushLogic>();
    /**
     * Its get() is reached only when createLogic fails, so EventStorage is built only then.
     */
    public final Lazy<EventStorage> analyticsLazy;
    public final MessageDispatcher handler;
    public final NotifyApiComponent apiComponent;
    /**
     * Wraps the key-value store passed in; its items map holds saved logic data by notification
     * id.
     */
    public final PushObjectsTable storage;
    /**
     * Read on every message to pick the delivery mode handed to MessageFactory.getType.
     */
    public final CoreState settings;

    public NotifyPushManager(MessageDispatcher handler, KeyValueStore storage, CoreState settings,
                             NotifyApiComponent apiComponent, Lazy<EventStorage> analyticsLazy) {
        this.handler = handler;
        this.settings = settings;

        this.apiComponent = apiComponent;
        this.storage = new PushObjectsTable(storage);

        this.analyticsLazy = analyticsLazy;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Every case returns on each path, so no case falls through into the next.
        switch (MessageFactory.getType(message, "NotifyPushManager", settings.debugMode ? DeliveryMode.EXTENDED : DeliveryMode.NONE)) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage gcmMessage = (NotifyGcmMessage) MessageFactory.getPayload(message);

                Logger.debug("NotifyPushManager", "handle message %s", gcmMessage);

                // requireType throws IllegalContentException for content it can't read; that path
                // logs and returns false just like an unsupported type.
                try {
                    switch (gcmMessage.requireType()) {
                        case NOTIFICATION: {
                            // An id that already has a live logic is rejected before anything is
                            // stored, so the existing logic and its saved data stay untouched.
                            if (logics.containsKey(gcmMessage.getNotifyId())) {
                                Logger.error("NotifyPushManager", "Notification %s has been already added", gcmMessage);
                                return false;
                            } else {
                                NotifyPushLogicData logicData = new NotifyPushLogicData(gcmMessage);

                                // Data is saved before the logic is built; if createLogic fails it
                                // calls removeLogic, which takes the entry back out of storage,
                                // and the result is false.
                                storage.put(logicData.getKey(), logicData);

                                return createLogic(logicData) != null;
                            }
                        }

                        default:
                            Logger.error("NotifyPushManager", "This type %s is not supported", gcmMessage);

                            return false;
                    }
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    Logger.error("NotifyPushManager", "This type %s is not supported", gcmMessage);

                    return false;
                }

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                // Here the payload itself is the notification id.
                return dispatchToLogic(message, (String) MessageFactory.getPayload(message));

            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                // These messages carry the id as the first payload element.
                return dispatchToLogic(message, (String) MessageFactory.getPayload(message, 0));

            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String messageId = (String) MessageFactory.getPayload(message);

                // The saved record decides the outcome: COMPLETED drops both the logic and its
                // record, otherwise the live logic's current data overwrites the record; no record
                // or no live logic gives false.
                storage.load();
                NotifyPushLogicData logicData = storage.items.get(messageId);

                if (logicData != null) {
                    if (logicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        removeLogic(messageId);

                        return true;
                    }

                    NotifyPushLogic logic = logics.get(messageId);

                    if (logic != null) {
                        storage.put(messageId, (NotifyPushLogicData) logic.logicData);

                        return true;
                    }
                }

                return false;

            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_CONTENT_STATE_CHANGED:
            case SERVER_ACTION_RESULT:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_REMOVED:
                return dispatchToAll(message);

            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION:
            case NOTIFY_MANAGER_LANDING_CLOSED:
                // If the bundle has no notification_id, getString gives null and dispatchToLogic
                // returns false.
                return dispatchToLogic(message, ((Bundle) MessageFactory.getPayload(message)).getString("notification_id"));

            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                // URL clicks carry the bundle as the first payload element rather than as the
                // whole payload.
                return dispatchToLogic(message, ((Bundle) MessageFactory.getPayload(message, 0)).getString("notification_id"));

            case NOTIFY_MANAGER_IMAGE_ACTION:
            case NOTIFY_MANAGER_BUTTON_ACTION:
                return dispatchToLogic(message, ((Bundle) MessageFactory.getPayload(message)).getString("notification_id"));

            // Empties memory and storage; persist runs only when the table has an items map to
            // clear.
            case API_RESET:
                logics.clear();

                HashMap items = storage.items;
                if (items != null) {
                    items.clear();
                    storage.persist();
                }

                return true;

            default:
                return false;
        }
    }

    /**
     * If initialize throws, removeLogic finds the entry in memory and storage; if the constructor
     * throws, only storage has it and removeLogic reports that mismatch. Failures also log an
     * analytics event with the metadata and return null.
     */
    public final NotifyPushLogic createLogic(NotifyPushLogicData logicData) {
        try {
            NotifyPushLogic logic = new NotifyPushLogic(logicData, apiComponent);

            logics.put(logicData.getKey(), logic);

            logic.initialize();

            return logic;
        } catch (Exception e) {
            Logger.error("NotifyPushManager", e, "Failed to init notify logic %s (%s)", logicData.getKey(), logicData.getMessage().getNotifyId());

            analyticsLazy.get().collectEvent("NotifyMessageErrorType", "ManagerInitError", null, logicData.getMessage().getMetadataJson(), 1);

            removeLogic(logicData.getKey());

            return null;
        }
    }

    public final boolean dispatchToAll(Message message) {
        boolean success;

        // With no logics the result is false; otherwise it is the AND of every logic's result, and
        // a logic that throws IllegalContentException is reported without lowering it. Example:
        // two logics returning true and one throwing give true; one false among them gives false.
        if (logics.isEmpty()) {
            success = false;
        } else {
            success = true;

            // Loops over a copy of the values so the map can change while logics handle the
            // message.
            for (NotifyPushLogic logic : new LinkedList<NotifyPushLogic>(logics.values())) {
                try {
                    success &= logic.handleMessage(message);
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    ErrorLogger.report("NotifyPushManager", e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());
                }
            }
        }

        return success;
    }

    /**
     * Only a known, non-empty id reaches the listener and the logic; the listener hears of the
     * message before the logic handles it.
     */
    public final boolean dispatchToLogic(Message message, String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        final NotifyPushLogic logic = logics.get(messageId);

        if (logic == null) {
            Logger.debug("NotifyPushManager", "Notification with id %s not found", messageId);

            return false;
        } else {
            try {
                // Read once so the replay and the queueing below see the same list.
                List<Pair<String, Message>> pendingMsgs = pendingMessages;

                NotifyPushListener pushListener = AppComponentHolder.getComponentHolder().pushListener;

                if (pushListener != null) {
                    // The first call that sees a listener replays queued messages in arrival
                    // order, each with its own id, before the current one.
                    if (pendingMsgs != null) {
                        for (Pair<String, Message> pending : pendingMsgs) {
                            pushListener.onEvent(MessageFactory.getType(pending.second, "NotifyPushManager", DeliveryMode.NONE).toString(), pending.first, pending.second);
                        }

                        // Later calls get null and stop queuing.
                        pendingMessages = null;
                    }

                    pushListener.onEvent(MessageFactory.getType(message, "NotifyPushManager", DeliveryMode.NONE).toString(), messageId, message);
                } else if (pendingMsgs != null) {
                    // Without a listener the message is queued, until a replay has set
                    // pendingMessages to null.
                    pendingMsgs.add(Pair.create(messageId, Message.obtain(message)));
                }

                return logic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                ErrorLogger.report("NotifyPushManager", e, "Error while processing %s on message logic %s", message, logic.logicData.getKey());

                return false;
            }
        }
    }

    /**
     * Removes the id from memory and storage together; a hit on only one side is reported with a
     * fresh RuntimeException for its stack trace.
     */
    public final void removeLogic(String messageId) {
        boolean removedFromMemory = logics.remove(messageId) != null;
        boolean removedFromStorage = storage.remove(messageId) != null;

        if (removedFromMemory) {
            Logger.debug("NotifyPushManager", "Notification object with id %s removed from memory", messageId);
        }

        if (removedFromStorage) {
            Logger.debug("NotifyPushManager", "Notification with id %s removed from storage", messageId);
        }

        if (removedFromMemory && !removedFromStorage) {
            ErrorLogger.report("NotifyPushManager", new RuntimeException(), "Notification removed from memory, but not found in storage");
        }

        if (!removedFromMemory && removedFromStorage) {
            ErrorLogger.report("NotifyPushManager", new RuntimeException(), "Notification removed from storage, but not found in memory");
        }
    }
}
