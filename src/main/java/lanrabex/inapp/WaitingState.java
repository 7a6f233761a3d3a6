/*
 * Holds an in-app message until it may be shown: its landing images are downloaded, its trigger
 * events are handled and the app is in the foreground. resolveNextState must run first: it starts
 * the event handler listening and starts the download, remembering the batch id. Each handleEvent
 * call first updates that state from the message, then, whatever the message type, rechecks the
 * show conditions and a session check that may request a refetch instead. When everything passes
 * it fires the in-app and moves to LANDED; otherwise it stays waiting.
 */
package lanrabex.inapp;

import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.Arrays;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.ComponentMessageRouter;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.AppStateTracker;
import lanrabex.image.ImageDownloadManager;
import lanrabex.logic2.InAppEventsHandler;
import lanrabex.logic2.InAppShowParams;
import lanrabex.permission.Logger;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public final class WaitingState extends LogicState {
    /**
     * Set only by resolveNextState; download results carrying any other batch id are ignored.
     */
    public String downloadBatchId = null;
    /**
     * Stays false until a matching batch result arrives or nothing needed downloading, and a later
     * matching result of false clears it again.
     */
    public boolean allDownloaded = false;
    /**
     * Session id current when this in-app was reported updated; if it equals the current session
     * the data counts as fresh and the reload is skipped.
     */
    public String updatedSessionId = null;
    public final InAppEventsHandler eventHandler;
    public final InAppShowParams fireHandler;
    public final NotifyInAppLogicData inAppData;
    public final ImageDownloadManager downloader;
    public final Lazy appStateTracker;

    public WaitingState(NotifyLogicData data, Lazy busProvider, NotifyCore core, Lazy appStateTracker, Lazy eventManager, ImageDownloadManager imageDownloadManager, Lazy apiSettingsLazy, Lazy networkManager) throws NotifyGcmMessage.IllegalContentException {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, data, busProvider, apiSettingsLazy, networkManager);
        this.appStateTracker = appStateTracker;
        this.downloader = imageDownloadManager;
        // The cast requires in-app logic data; the show params and the event handler share this
        // object and the message.
        this.inAppData = (NotifyInAppLogicData) data;
        this.fireHandler = new InAppShowParams(this.inAppData, data.getMessage(), apiSettingsLazy);
        this.eventHandler = new InAppEventsHandler(this.inAppData, this, data.getMessage(), busProvider, core, eventManager, appStateTracker, this.fireHandler);
    }

    @Override
    public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
        Boolean bool;
        switch (messageType) {
            case NOTIFY_DOWNLOAD_BATCH:
                String batchId = (String) MessageFactory.getPayload(message, 0);
                Boolean downloaded = (Boolean) MessageFactory.getPayload(message, 1);
                // Only the result for this state's own batch is applied.
                if (TextUtils.equals(batchId, this.downloadBatchId)) {
                    this.allDownloaded = downloaded;
                    Logger.log("NotifyInAppStateWaiting", "Download content for %s is %s", this.data.getKey(), downloaded);
                    break;
                }
                break;
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                String messageId = (String) MessageFactory.getPayload(message);
                if (this.data.getMessage().getNotifyId().equals(messageId)) {
                    Logger.log("NotifyInAppStateWaiting", "All event for message %s handled! Events: %s", messageId, Arrays.toString(this.data.getMessage().requireInApp().getTriggerEvents().toArray()));
                    // Once all trigger events for this message have fired, the manager is asked to
                    // update its stored data for this key; with no bus nothing is posted.
                    if (this.busProvider != null) {
                        ((ComponentMessageRouter) this.busProvider.get()).post(MessageFactory.create(MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, this.data.getKey()));
                        break;
                    }
                }
                break;
            case NOTIFY_INAPP_REMOVE:
                if (TextUtils.equals(this.data.getKey(), (String) MessageFactory.getPayload(message))) {
                    // Removal marks the data and resets the event handler; the show check below
                    // still runs for this message.
                    this.inAppData.setRemoved(true);
                    this.eventHandler.reset();
                    break;
                }
                break;
            case NOTIFY_INAPP_UPDATED:
                if (TextUtils.equals(this.data.getKey(), (String) MessageFactory.getPayload(message))) {
                    this.updatedSessionId = ((AppStateTracker) this.appStateTracker.get()).session.getSessionId();
                    break;
                }
                break;
        }
        Logger.log("NotifyInAppStateWaiting", "Check complete inapp %s. AllDownload: %s", this.data.getKey(), Boolean.valueOf(this.allDownloaded));
        // Any failed precondition keeps waiting and skips the session check entirely.
        if (!((AppStateTracker) this.appStateTracker.get()).session.foreground || !this.eventHandler.canShow() || !this.allDownloaded) {
            bool = false;
        } else {
            // Below, bool first means a reload is needed and is then inverted to mean ready to
            // show.
            String sessionIdFromShow = this.inAppData.getSavedSessionId();
            boolean checkDisabled = false;
            try {
                checkDisabled = this.inAppData.getMessage().requireInApp().isNoCheckBeforeShowing();
            } catch (NotifyGcmMessage.IllegalContentException e) {
                // If the flag can't be read the check stays enabled.
                e.printStackTrace();
            }
            // true means the in-app was loaded in another session and has to be fetched again
            if (checkDisabled) {
                Logger.log("NotifyInAppStateWaiting", "Check before showing disabled!");
                bool = false;
            } else if (sessionIdFromShow == null) {
                Logger.log("NotifyInAppStateWaiting", "SessionId is null");
                bool = true;
            } else {
                String currentSessionId = ((AppStateTracker) this.appStateTracker.get()).session.getSessionId();
                Logger.log("NotifyInAppStateWaiting", String.format("Current sessionId=%s, saved sessionId=%s, update sessionId=%s", currentSessionId, sessionIdFromShow, this.updatedSessionId));
                // Example: saved s1, current s2, no update yet gives a fetch request and the state
                // stays waiting; after NOTIFY_INAPP_UPDATED arrives during s2, updatedSessionId is
                // s2 and the next check shows.
                if (this.updatedSessionId != null && this.updatedSessionId.equals(currentSessionId)) {
                    bool = false;
                } else {
                    bool = !(sessionIdFromShow.equals(currentSessionId));
                }
            }
            if (bool.booleanValue()) {
                Logger.log("NotifyInAppStateWaiting", "Inapp loaded  not current session. Need reload inapp");
                ((ComponentMessageRouter) this.busProvider.get()).post(MessageFactory.create(MessageType.NOTIFY_INAPP_FETCH_DATA, (Object) null));
                bool = false;
            } else {
                bool = true;
            }
        }
        if (bool.booleanValue()) {
            Logger.log("NotifyInAppStateWaiting", "Landed!");
            // Firing order: stop listening for trigger events, fire through the show params, then
            // reset the event handler before moving to LANDED.
            this.eventHandler.stopListening();
            this.fireHandler.onFire();
            this.eventHandler.reset();
            return NotifyLogicStateEnum.LANDED;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum from) {
        Logger.log("NotifyInAppStateWaiting", "Init for message %s", data.getKey());
        this.eventHandler.startListening();
        String batchId = this.downloader.downloadBatch(collectLandingUrls());
        // A null batch id is taken as everything already downloaded, so showing needs no download
        // result.
        if (batchId == null) {
            this.allDownloaded = true;
            Logger.log("NotifyInAppStateWaiting", "All file already download for %s", data.getKey());
        } else {
            this.downloadBatchId = batchId;
        }
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
