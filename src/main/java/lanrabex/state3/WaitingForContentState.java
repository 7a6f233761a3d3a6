/*
 * Logic state for a push message while its landing content downloads. On entry it commits an alarm
 * job tagged with the message key. resolveNextState then completes an expired message, schedules a
 * timeout alarm and starts a batch download, moving to NOTIFIED when there is nothing to fetch.
 * handleEvent handles two messages: a download result matching the stored batch id, and a timeout
 * check for this message's key. The timeout runs from the message timestamp against the content
 * download timeout in the API settings. Once it passes, an event is recorded, the push data is
 * marked and the state moves to NOTIFIED.
 */
package lanrabex.state3;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import lanrabex.component.AlarmScheduler;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import lanrabex.events.EventStorage;
import lanrabex.logic2.PushExpirationChecker;
import lanrabex.image.ImageDownloadManager;
import lanrabex.permission.JobBuilder;
import lanrabex.permission.Logger;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class WaitingForContentState extends LogicState {

    private static final String LOG_TAG = "NotifyPushStateWaitingForContent";

    public final ImageDownloadManager fileDownloader;
    public final Lazy<EventStorage> statisticsProvider;
    public final Lazy<AlarmScheduler> alarmSchedulerProvider;
    public final NotifyPushLogicData pushData;
    public final PushExpirationChecker expirationChecker;

    /**
     * Id of the batch started by resolveNextState; download results carrying any other id are
     * ignored.
     */
    public String downloadBatchId;

    public WaitingForContentState(NotifyLogicData logicData,
                           ImageDownloadManager imageDownloadManager,
                           Lazy busProvider,
                           Lazy apiSettings,
                           Lazy<EventStorage> statisticsProvider,
                           Lazy notificationManager,
                           Lazy<AlarmScheduler> alarmSchedulerProvider,
                           Lazy networkManagerProvider) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT, logicData, busProvider, apiSettings, networkManagerProvider);
        this.fileDownloader = imageDownloadManager;
        this.alarmSchedulerProvider = alarmSchedulerProvider;
        this.statisticsProvider = statisticsProvider;
        this.pushData = (NotifyPushLogicData)logicData;
        this.expirationChecker = new PushExpirationChecker(logicData, apiSettings, statisticsProvider, notificationManager, this);
    }

    @Override
    public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
        // The default is to stay in this state, so ignored or unmatched messages leave it
        // unchanged.
        NotifyLogicStateEnum nextState = NotifyLogicStateEnum.WAITING_FOR_CONTENT;

        switch (messageType) {
            case NOTIFY_DOWNLOAD_BATCH: {
                // Payload slot 0 holds the batch id and slot 1 holds the completion flag.
                String batchId = (String) MessageFactory.getPayload(message, 0);
                Boolean isCompleted = (Boolean) MessageFactory.getPayload(message, 1);

                if (!TextUtils.equals(batchId, this.downloadBatchId)) {
                    break;
                }

                Logger.debug(LOG_TAG, "Download content for %s is %s", data.getKey(), isCompleted);

                // A failed download records an error event but keeps waiting, so the timeout alarm
                // decides when to move on.
                if (isCompleted) {
                    nextState = NotifyLogicStateEnum.NOTIFIED;
                } else {
                    ((EventManager) this.statisticsProvider.get()).collectEvent("NotifyMessageErrorType", "ContentDownloadError(General)", buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
                }

                break;
            }
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS: {
                Bundle extras = (Bundle) MessageFactory.getData(message);
                String messageId = extras.getString("notification_id");
                // Timeout alarms carry the key of the message they were set for; alarms for other
                // messages are ignored.
                boolean forThisMessage = messageId != null && messageId.equals(data.getKey());

                if (!forThisMessage) {
                    break;
                }

                nextState = handleTimeoutExpired();

                break;
            }
        }

        return nextState;
    }

    @Override
    public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum nextState) {
        // An expired message goes straight to COMPLETED without scheduling an alarm or downloading
        // anything.
        if (expirationChecker.isExpired()) {
            return NotifyLogicStateEnum.COMPLETED;
        }

        // The incoming nextState is replaced; scheduleTimeoutAlarm returns NOTIFIED when the
        // deadline has already passed, which ends resolution here.
        nextState = scheduleTimeoutAlarm();
        if (NotifyLogicStateEnum.WAITING_FOR_CONTENT != nextState) {
            return nextState;
        }

        // A null batch id is treated as nothing to download, so the state moves directly to
        // NOTIFIED.
        String batchId = this.fileDownloader.downloadBatch(collectLandingUrls());
        if (batchId != null) {
            this.downloadBatchId = batchId;
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }

        Logger.debug(LOG_TAG, "All file already download for %s", data.getKey());
        return NotifyLogicStateEnum.NOTIFIED;
    }

    @Override
    public final void onEnter() {
        // Registers the timeout-check job for this message key through commit, without the delay
        // that scheduleTimeoutAlarm sets.
        JobBuilder builder = alarmSchedulerProvider.get().createBuilder();
        builder.intent.setAction(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        builder.putExtra("notification_id", this.data.getKey()).commit();
    }

    public final NotifyLogicStateEnum scheduleTimeoutAlarm() {
        long elapsed = System.currentTimeMillis() - this.data.getTimestamp();
        long timeout = this.apiSettings.get().getContentDownloadTimeout() - elapsed;
        // Example: a 30000 ms timeout and a message 10000 ms old give 30000 - 10000 + 1000 = 21000
        // ms. The extra second makes the alarm fire after the deadline, so handleTimeoutExpired
        // sees diff >= timeout instead of rescheduling.
        timeout += 1000;
        Logger.debug(LOG_TAG, "Schedule alarm on %s with timeout %d ms", data.getKey(), timeout);

        // A negative delay means the deadline passed more than a second ago; handleTimeoutExpired
        // then rechecks against the exact difference.
        if (timeout < 0L) {
            return handleTimeoutExpired();
        }

        JobBuilder builder = alarmSchedulerProvider.get().createBuilder();
        builder.intent.setAction(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        builder.putExtra("notification_id", this.data.getKey())
            .setTimeout(timeout)
            .schedule();

        return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
    }

    public final NotifyLogicStateEnum handleTimeoutExpired() {
        long diff = System.currentTimeMillis() - this.data.getTimestamp();
        int timeout = this.apiSettings.get().getContentDownloadTimeout();
        Logger.debug(LOG_TAG, "Handle notification timeout expired on %s. Diff: %d. Timeout: %d", data.getKey(), diff, timeout);

        // The alarm fired early, for example a diff of 29000 ms against a 30000 ms timeout, so it
        // is scheduled again and the state keeps waiting.
        if (diff < timeout) {
            scheduleTimeoutAlarm();
            return NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }

        ((EventManager) statisticsProvider.get()).collectEvent("NotifyMessageContentDownloadTimeoutExpired", this.data.getState(), buildDebugProps(), data.getMessage().getMetadataJson(), getBackgroundPriority());
        // The timeout is recorded on the push data before the state moves on to NOTIFIED without
        // the content.
        pushData.markContentTimeoutExpired();

        return NotifyLogicStateEnum.NOTIFIED;
    }
}
