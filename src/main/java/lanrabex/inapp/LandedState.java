/*
 * Shows an in-app message's landing screen as an activity and maps the outcome onto the in-app
 * states. resolveNextState decides whether to show: it goes back to waiting while the app is in
 * the background, completes when the named landing is missing or the launch fails, and otherwise
 * starts the activity and stays LANDED. handleEvent reuses the parent's landed handling but turns
 * its COMPLETED result back into waiting, so one landing does not finish the in-app.
 */
package lanrabex.inapp;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import dagger.Lazy;

import java.util.Map;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageType;
import lanrabex.events.AppStateTracker;
import lanrabex.events.EventStorage;
import lanrabex.json.JsonParser;
import lanrabex.permission.Logger;
import lanrabex.state2.NotifyCommonStateLanded;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

public final class LandedState extends NotifyCommonStateLanded {
    public final Lazy eventManagerLazy;
    public final Context context;
    public final Lazy appStateTracker;

    public LandedState(NotifyLogicData data, Context context, Lazy busProvider, Lazy appStateTracker, Lazy eventManagerLazy, RequestSender requestSender, ApiRequestFactory apiRequestFactory, Lazy apiSettings, Lazy networkManager) {
        super(NotifyLogicStateEnum.LANDED, data, busProvider, eventManagerLazy, requestSender, apiRequestFactory, context, apiSettings, networkManager);
        this.context = context;
        this.appStateTracker = appStateTracker;
        this.eventManagerLazy = eventManagerLazy;
    }

    /**
     * Landings are keyed by landing id; resolveNextState looks up the one named by getInappLanding
     * in this same map.
     */
    @Override
    public final Map getLandings() {
        return data.getMessage().requireInApp().getLanding();
    }

    @Override
    public final void prepareLandingData() {
    }

    @Override
    public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
        NotifyLogicStateEnum nextState = super.handleEvent(messageType, message);
        // Example: parent returns COMPLETED, result is WAITING_FOR_CONTENT_AND_EVENT; parent
        // returns null, result stays LANDED; any other state passes through unchanged.
        return nextState == NotifyLogicStateEnum.COMPLETED ? NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT : nextState != null ? nextState : NotifyLogicStateEnum.LANDED;
    }

    @Override
    public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum from) {
        // Nothing is shown in the background, and the in-app returns to waiting rather than
        // completing.
        if (!((AppStateTracker) this.appStateTracker.get()).session.foreground) {
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
        }
        String landingId = data.getMessage().requireInApp().getInappLanding();
        NotifyGcmMessage.Notification.Landing landing = (NotifyGcmMessage.Notification.Landing) data.getMessage().requireInApp().getLanding().get(landingId);
        // An id with no matching landing ends the in-app without starting anything.
        if (landing == null) {
            return NotifyLogicStateEnum.COMPLETED;
        }
        Intent intent = null;
        try {
            intent = new Intent(this.context, NewImageAndTextActivity.class);
            // NEW_TASK is needed because the activity is started from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notification_id", data.getKey());
            intent.putExtra("activity_id", landingId);
            // The activity receives the logic key, the landing id and the whole message serialized
            // to JSON.
            intent.putExtra("message_json", JsonParser.toJson(data.getMessage()));
            this.context.startActivity(intent);
            ((EventStorage) eventManagerLazy.get()).collectEvent("NotifyMessageLandingOpened", landing.requireType(), buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
        } catch (Throwable th) {
            // Any throwable in the block, including one from recording the opened event after the
            // activity has started, is logged, reported as an ActivityError and ends the in-app.
            Logger.error("NotifyInAppStateLanded", "Failed to start activity", th);
            ((EventStorage) eventManagerLazy.get()).collectEvent("NotifyMessageErrorType", "ActivityError", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
            return NotifyLogicStateEnum.COMPLETED;
        }
        return NotifyLogicStateEnum.LANDED;
    }
}
