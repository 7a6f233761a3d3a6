/*
 * Shows a push notification's toast in the notification bar and turns the user's taps on it into
 * state changes. resolveNextState sends first showings and restores through showToastSafely, which
 * wraps buildAndShowToast: it checks content, the required app state and its duration, and the
 * TTL, then hands a ToastNotificationBuilder to the bar manager and marks the push shown.
 * handleEvent cancels the bar entry for open, button and dismiss actions and routes them to the
 * base class's landing and action handling.
 */
package lanrabex.state3;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import dagger.Lazy;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.AppStateTracker;
import lanrabex.events.EventManager;
import lanrabex.events.Session;
import lanrabex.events.SessionProvider;
import lanrabex.logic2.PushExpirationChecker;
import lanrabex.image.ImageDownloadManager;
import lanrabex.notifications.NotificationBarManager;
import lanrabex.notification.ToastNotificationBuilder;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import lanrabex.state.NotifySource;
import lanrabex.state2.NotifyCommonStateUI;
import lanrabex.common.ValidationResult;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.AppStateFilter;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public class PushNotifiedState extends NotifyCommonStateUI {
	public final Lazy<EventManager> statsCollector;
	public final Lazy<NotificationBarManager> notificationManager;
	public final SessionProvider appStateSource;
	/**
	 * The same logic data object cast to its push form; the cast throws ClassCastException if any
	 * other kind of NotifyLogicData is passed.
	 */
	public final NotifyPushLogicData pushData;
	public final Context context;
	public final ImageDownloadManager downloader;
	public final PushExpirationChecker expirationChecker;

	public PushNotifiedState(
			NotifyLogicStateEnum stateEnum,
			NotifyLogicData logicData,
			Lazy busProvider,
			Lazy apiSettings,
			Lazy statsCollector,
			Lazy notificationManager,
			SessionProvider appStateSource,
			Context context,
			ImageDownloadManager downloader,
			RequestSender requestSender,
			ApiRequestFactory requestFactory,
			Lazy networkManager) {
		super(
				stateEnum,
				logicData,
				busProvider,
				statsCollector,
				requestSender,
				requestFactory,
				context,
				apiSettings,
				networkManager);
		this.appStateSource = appStateSource;
		this.context = context;
		this.downloader = downloader;
		this.notificationManager = notificationManager;
		this.statsCollector = statsCollector;

		this.pushData = (NotifyPushLogicData) logicData;
		this.expirationChecker = new PushExpirationChecker(logicData, apiSettings, statsCollector, notificationManager, this);
	}

	@Override
	public NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum fromState) {
		if (expirationChecker.isExpired()) {
			return NotifyLogicStateEnum.COMPLETED;
		}

		NotifyLogicStateEnum nextState;
		// A missing previous state or a return from LANDED counts as a restore and needs
		// notify_keep_toast, while arrival from PRE_SHOW or WAITING_FOR_CONTENT is a first
		// showing. Any other previous state, such as NOTIFIED, is reported and ends the push.
		if (fromState == null) {
			nextState = restoreToast(false);
		} else if (fromState == NotifyLogicStateEnum.LANDED) {
			nextState = restoreToast(true);
		} else if (fromState == NotifyLogicStateEnum.PRE_SHOW || fromState == NotifyLogicStateEnum.WAITING_FOR_CONTENT) {
			nextState = showToastSafely();
		} else {
			ErrorLogger.report("NotifyPushStateNotified", new RuntimeException(), "Incorrect prev state %s", fromState.name());
			return NotifyLogicStateEnum.COMPLETED;
		}

		// buildAndShowToast returns null once the toast is on screen, which here means staying in
		// NOTIFIED.
		if (nextState != null) {
			return nextState;
		} else {
			return NotifyLogicStateEnum.NOTIFIED;
		}
	}

	@Override
	public NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
		try {
			switch (messageType) {
				// Each user action first cancels the bar entry keyed by data.getKey(), so the
				// notification disappears whatever the handling decides.
				case NOTIFY_MANAGER_BUTTON_ACTION:
					Bundle actionArgs = (Bundle) MessageFactory.getData(message);
					notificationManager.get().cancel(data.getKey());
					return handleButtonAction(actionArgs);
				case NOTIFY_MANAGER_DISMISS_ACTION:
					notificationManager.get().cancel(data.getKey());
					handleDismissAction();
					return NotifyLogicStateEnum.COMPLETED;
				case NOTIFY_MANAGER_OPEN_ACTION:
					notificationManager.get().cancel(data.getKey());

					// A push that expired while its toast sat in the bar is ended on tap instead
					// of opening its landing.
					if (expirationChecker.isExpired()) {
						return NotifyLogicStateEnum.COMPLETED;
					}

					Notification.Toast toast = data.getMessage().requireNotification().getToast();
					Notification.Landing landing = toast.resolveLanding(data.getMessage().requireNotification().getLandings());

					NotifyLogicStateEnum nextState = handleLanding(landing, NotifySource.PushNotification);
					// Open actions run only when landing handling changes the stored state, so a
					// tap that leaves the state unchanged triggers no actions.
					if (nextState != data.getState()) {
						processActions(toast.getOpenActions());
					}
					return nextState;
				case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
					statsCollector.get().collectEvent("PushStatus", "BlockedByUser", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
					return NotifyLogicStateEnum.COMPLETED;
				default:
			}
		} catch (NotifyGcmMessage.IllegalContentException e) {
			throw new IllegalArgumentException(e);
		}

		// Unlisted events leave the push in NOTIFIED; PreShowState maps this value back to
		// PRE_SHOW.
		return NotifyLogicStateEnum.NOTIFIED;
	}

	public final NotifyLogicStateEnum restoreToast(boolean fromActivity) {
		if (!apiSettings.get().isFeatureEnabled("notify_keep_toast")) {
			Logger.error("NotifyPushStateNotified", "Toast restore is disabled (drop notification)");
			return NotifyLogicStateEnum.COMPLETED;
		}

		Logger.debug("NotifyPushStateNotified", "Try restore toast notification (toast: %s)", fromActivity);
		// The event label is Activity for a restore after the landing and Toast otherwise.
		statsCollector.get().collectEvent("NotifyMessageRestoreStarted", fromActivity ? "Activity" : "Toast", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
		return showToastSafely();
	}

	public final NotifyLogicStateEnum showToastSafely() {
		// Any throwable from building, including bad content, is logged and recorded as
		// ToastBuildError, and the push ends; a normal return passes the builder's result, which
		// may be null, straight through.
		try {
			return buildAndShowToast();
		} catch (Throwable e) {
			Logger.error("NotifyPushStateNotified", e, "Error while build toast %s", data.getKey());
			statsCollector.get().collectEvent("NotifyMessageErrorType", "ToastBuildError", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
		}
		return NotifyLogicStateEnum.COMPLETED;
	}

	public boolean isContentReady() {
		// Content counts as ready when the downloader returns no batch id for the landing URLs, or
		// when the push data already reports its content downloaded.
		String download = downloader.downloadBatch(collectLandingUrls());
		return download == null || pushData.isContentDownloaded();
	}

	public final NotifyLogicStateEnum handleButtonAction(Bundle actionArgs) throws NotifyGcmMessage.IllegalContentException {
		Notification.Toast toast = data.getMessage().requireNotification().getToast();

		// A missing button_index yields -1, which fails the range check; with two buttons, indexes
		// 0 and 1 pass, while 2 returns the stored state with no landing and no actions.
		int buttonIndex = actionArgs.getInt("button_index", -1);

		if (buttonIndex < 0 || buttonIndex >= toast.getButtons().length) {
			return data.getState();
		}

		Notification.Button button = toast.getButtons()[buttonIndex];
		Notification.Landing landing = button.resolveLanding(data.getMessage().requireNotification().getLandings());

		NotifyLogicStateEnum nextState = handleLanding(landing, NotifySource.PushNotification);
		if (nextState != data.getState()) {
			processActions(button.getActions());
		}
		return nextState;
	}

	public final void handleDismissAction() throws NotifyGcmMessage.IllegalContentException {
		// Unless dismiss handling throws, handleEvent then ends the push with COMPLETED.
		statsCollector.get().collectEvent("NotifyMessageDismissed", "Toast", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());

		Notification.Toast toast = data.getMessage().requireNotification().getToast();
		processActions(toast.getDismissActions());
	}

	public final NotifyLogicStateEnum buildAndShowToast() throws NotifyGcmMessage.IllegalContentException {
		if (isContentReady()) {
			// 1. Проверяем таймаут и валидность аппы. Дропаем при проблемах.
			Session session = ((AppStateTracker) appStateSource).session;
			Notification notification = data.getMessage().requireNotification();
			AppStateFilter requiredState = notification.requireRequiredApplicationState();
			Logger.debug("NotifyPushStateNotified", "App state is foreground: %s, required state: %s", session.foreground, requiredState);
			ValidationResult validationResult;
			// An app state filter other than ANY, FOREGROUND or BACKGROUND yields UNKNOWN, which
			// is rejected below.
			switch (requiredState) {
				case ANY:
					validationResult = ValidationResult.OK;
					break;
				case FOREGROUND:
					validationResult = session.foreground ? ValidationResult.OK : ValidationResult.REQUIRED_FOREGROUND;
					break;
				case BACKGROUND:
					validationResult = session.foreground ? ValidationResult.REQUIRED_BACKGROUND : ValidationResult.OK;
					break;
				default:
					validationResult = ValidationResult.UNKNOWN;
					break;
			}
			// the state time is checked only when a specific app state is required
			if (validationResult == ValidationResult.OK && requiredState != AppStateFilter.ANY) {
				Long requiredTime = notification.getMinApplicationStateTime();
				Logger.debug("NotifyPushStateNotified", "App state time: %d, required state time: %d", session.getDurationMs(), requiredTime);
				// The app must have been in the required state strictly longer than the minimum:
				// with a minimum of 5000 ms, a session of 5000 ms is rejected and 5001 ms passes.
				// A null minimum skips this check.
				if (requiredTime != null && session.getDurationMs() <= requiredTime) {
					if (requiredState == AppStateFilter.BACKGROUND) {
						validationResult = ValidationResult.BACKGROUND_TIME_INVALID;
					} else {
						validationResult = ValidationResult.FOREGROUND_TIME_INVALID;
					}
				}
			}
			if (validationResult != ValidationResult.OK) {
				statsCollector.get().collectEvent("NotifyMessageRejected", validationResult.toString(), buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
				return NotifyLogicStateEnum.COMPLETED;
			}

			NotifyGcmMessage pushMessage = expirationChecker.pushData.getMessage();
			// A TTL only matters when present; the issue time and TTL are validated through the
			// settings held by the expiration checker.
			boolean ttlExpired = pushMessage.getTtl() != null
					&& !((NotifyApiSettings) expirationChecker.settingsLazy.get()).validateServerTTL(pushMessage.getIssueTime(), pushMessage.getTtl());
			boolean showAsExpired = false;
			if (ttlExpired) {
				try {
					// An expired push is shown as expired only when its notification asks for it;
					// if the notification part is missing, the error is logged and showAsExpired
					// stays false.
					showAsExpired = expirationChecker.pushData.getMessage().requireNotification().isShowExpired();
				} catch (NotifyGcmMessage.IllegalContentException e) {
					Logger.error("NotifyPushStateBase", e, "Notification %s not contains notification information", expirationChecker.pushData.getKey());
				}
			}

			// The last argument is true for a push shown as expired or already shown once, as on
			// the second showing after PreShowState's download completes.
			ToastNotificationBuilder builder = new ToastNotificationBuilder(context, downloader, data.getMessage(), showAsExpired || pushData.wasShown());
			notificationManager.get().show(builder);
			// Marking the push shown after the manager call makes every later rebuild see
			// wasShown() as true.
			pushData.setShown();
			// Null signals success, and each caller substitutes its own state.
			return null;
		} else {
			Logger.error("NotifyPushStateNotified", "No content found to restore notification %s", data.getKey());
			// Without notify_restore_content, missing content ends the push; with it, returning
			// INITIAL restarts the flow, where InitialState checks expiry again and picks PRE_SHOW
			// or WAITING_FOR_CONTENT.
			if (!apiSettings.get().isFeatureEnabled("notify_restore_content")) {
				statsCollector.get().collectEvent("NotifyMessageErrorType", "ContentCacheError", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
				return NotifyLogicStateEnum.COMPLETED;
			}
			statsCollector.get().collectEvent("NotifyMessageRestoreStarted", "Content", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
			return NotifyLogicStateEnum.INITIAL;
		}
	}
}
