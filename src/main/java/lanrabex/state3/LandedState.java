/*
 * Opens the landing activity named by a push's toast and decides what follows it. resolveNextState
 * looks the landing id up in the notification's landings map, starts NewImageAndTextActivity with
 * the push serialized as JSON, and records an opened or error event. handleLandingClosed then
 * returns to NOTIFIED or ends the push, depending on a feature flag.
 */
package lanrabex.state3;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import dagger.Lazy;

import java.util.Map;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import lanrabex.json.JsonParser;
import lanrabex.permission.Logger;
import lanrabex.state2.NotifyCommonStateLanded;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

public final class LandedState extends NotifyCommonStateLanded {
	public final Lazy<EventManager> statsCollector;
	public final Context context;

	public LandedState(NotifyLogicData logicData,
					Lazy busProvider,
					Lazy statsCollector,
					RequestSender requestSender,
					ApiRequestFactory requestFactory,
					Context context,
					Lazy apiSettings,
					Lazy networkManager) {
		super(NotifyLogicStateEnum.LANDED,
				logicData,
				busProvider,
				statsCollector,
				requestSender,
				requestFactory,
				context,
				apiSettings,
				networkManager);
		this.context = context;
		this.statsCollector = statsCollector;
	}

	@Override
	public final void prepareLandingData() {
		// no action
	}

	@Override
	public final Map getLandings() {
		return data.getMessage().requireNotification().getLandings();
	}

	@Override
	public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
		// A non-null result from the base handler wins; every other event leaves the push in
		// LANDED.
		NotifyLogicStateEnum scheduledState = super.handleEvent(messageType, message);
		if (scheduledState != null) {
			return scheduledState;
		}

		return NotifyLogicStateEnum.LANDED;
	}

	@Override
	public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum fromState) {
		// With no previous state the activity is not started and the push falls back to NOTIFIED.
		if (fromState == null) {
			return NotifyLogicStateEnum.NOTIFIED;
		}

		String landingActivityId = data.getMessage().requireNotification().getToast().requireLanding();
		Notification.Landing landing = (Notification.Landing) getLandings().get(landingActivityId);
		// An id absent from the landings map ends the push without opening anything.
		if (landing == null) {
			return NotifyLogicStateEnum.COMPLETED;
		}

		// The stats call sits inside the try as well, so a failure while serializing, starting or
		// recording sends the push to COMPLETED with an ActivityError event.
		try {
			Intent activityIntent = new Intent(context, NewImageAndTextActivity.class);
			// NEW_TASK lets the start work from a non-activity context, and CLEAR_TOP clears any
			// activities above an existing instance in the task.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.putExtra("notification_id", data.getMessage().getNotifyId());
			activityIntent.putExtra("activity_id", landingActivityId);
			activityIntent.putExtra("message_json", JsonParser.toJson(data.getMessage()));

			context.startActivity(activityIntent);
			statsCollector.get().collectEvent("NotifyMessageLandingOpened", landing.requireType(), null, data.getMessage().getMetadataJson(), getBackgroundPriority());
		} catch (Throwable firstThrowable) {
			Logger.error("NotifyPushStateLanded", "Failed to start activity", firstThrowable);
			statsCollector.get().collectEvent("NotifyMessageErrorType", "ActivityError", null, data.getMessage().getMetadataJson(), getBackgroundPriority());
			return NotifyLogicStateEnum.COMPLETED;
		}

		return NotifyLogicStateEnum.LANDED;
	}

	@Override
	public final NotifyLogicStateEnum handleLandingClosed() {
		// With notify_keep_activity on, closing the landing returns the push to NOTIFIED, where a
		// previous state of LANDED leads to restoreToast(true); otherwise the close is recorded as
		// a dismissal and the push ends.
		if (apiSettings.get().isFeatureEnabled("notify_keep_activity")) {
			return NotifyLogicStateEnum.NOTIFIED;
		} else {
			statsCollector.get().collectEvent("NotifyMessageDismissed", "ActivityHide", null, data.getMessage().getMetadataJson(), getBackgroundPriority());
			return NotifyLogicStateEnum.COMPLETED;
		}
	}
}
