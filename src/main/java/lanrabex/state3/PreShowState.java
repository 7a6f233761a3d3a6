/*
 * Shows the toast while the landing files are still downloading, then moves to NOTIFIED once the
 * matching download batch succeeds. resolveNextState starts a batch through the downloader and
 * keeps its id, and handleEvent compares each batch result with that id. Because isContentReady
 * always returns true here, buildAndShowToast skips its content check and shows the toast before
 * the files arrive.
 */
package lanrabex.state3;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.SessionProvider;
import lanrabex.image.ImageDownloadManager;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class PreShowState extends PushNotifiedState {
	/**
	 * Only a download result for this batch counts; results for other batches are ignored.
	 */
	public String downloadBatchId;

	public PreShowState(NotifyLogicData logicData,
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
		super(NotifyLogicStateEnum.PRE_SHOW,
				logicData,
				busProvider,
				apiSettings,
				statsCollector,
				notificationManager,
				appStateSource,
				context,
				downloader,
				requestSender,
				requestFactory,
				networkManager);
	}

	@Override
	public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum fromState) {
		if (expirationChecker.isExpired()) {
			return NotifyLogicStateEnum.COMPLETED;
		}
		String batchId = downloader.downloadBatch(collectLandingUrls());
		// A null batch id means nothing is left to download, so the toast is shown straight from
		// NOTIFIED.
		if (batchId == null) {
			Logger.debug("NotifyPushStatePreShow", "All file already download for %s", data.getKey());
			return NotifyLogicStateEnum.NOTIFIED;
		}
		// Stored before the toast is shown, so a batch result that arrives later can be matched in
		// handleEvent.
		downloadBatchId = batchId;

		NotifyLogicStateEnum nextState;
		if (fromState == null) {
			nextState = restoreToast(false);
		} else {
			nextState = showToastSafely();
		}
		// A null from the toast path means the toast was shown, so the push waits here for the
		// batch result.
		if (nextState != null) {
			return nextState;
		} else {
			return NotifyLogicStateEnum.PRE_SHOW;
		}
	}

	@Override
	public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
		if (messageType == MessageType.NOTIFY_DOWNLOAD_BATCH) {
			String batchId = MessageFactory.getPayload(message, 0);
			Boolean downloadResult = (Boolean) MessageFactory.getPayload(message, 1);

			if (!TextUtils.equals(batchId, this.downloadBatchId)) {
				// drop bad download
				return NotifyLogicStateEnum.PRE_SHOW;
			}
			Logger.debug("NotifyPushStatePreShow", "Download content for %s is %s", data.getKey(), downloadResult);

			// Success hands over to NOTIFIED, whose resolveNextState calls showToastSafely when
			// the previous state is PRE_SHOW; pushData.wasShown() is true by then, which changes
			// the last ToastNotificationBuilder argument. A failed download is recorded but keeps
			// the push in PRE_SHOW.
			if (downloadResult) {
				// start show
				return NotifyLogicStateEnum.NOTIFIED;
			} else {
				statsCollector.get().collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
				return NotifyLogicStateEnum.PRE_SHOW;
			}
		}

		NotifyLogicStateEnum scheduledState = super.handleEvent(messageType, message);
		// The base handler returns NOTIFIED for events it does not handle; mapping that to
		// PRE_SHOW keeps the push here until its own download succeeds.
		if (scheduledState == NotifyLogicStateEnum.NOTIFIED) {
			return NotifyLogicStateEnum.PRE_SHOW;
		}

		return scheduledState;
	}

	@Override
	public final boolean isContentReady() {
		return true;
	}
}
