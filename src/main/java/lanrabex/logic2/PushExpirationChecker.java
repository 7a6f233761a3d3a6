/*
 * Tells whether a push message has outlived its server TTL. When it has, it collects a one-time
 * expiry event and cancels the notification unless the message allows showing expired ones. It
 * returns true only for an expired message that may not be shown.
 */
package lanrabex.logic2;

import dagger.Lazy;

import lanrabex.events.EventManager;
import lanrabex.notifications.NotificationBarManager;
import lanrabex.permission.Logger;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public final class PushExpirationChecker {

    public final Lazy settingsLazy;
    public final LogicState stateContext;
    public final Lazy eventManagerLazy;
    public final Lazy notificationsLazy;
    public final NotifyPushLogicData pushData;

    public PushExpirationChecker(NotifyLogicData data,
                                 Lazy settingsLazy,
                                 Lazy eventManagerLazy,
                                 Lazy notificationsLazy,
                                 LogicState stateContext) {
        this.settingsLazy = settingsLazy;
        this.eventManagerLazy = eventManagerLazy;
        this.notificationsLazy = notificationsLazy;
        // The cast requires data to be push logic data; other types fail here with
        // ClassCastException.
        this.pushData = (NotifyPushLogicData) data;
        this.stateContext = stateContext;
    }

    public final boolean isExpired() {
        final NotifyGcmMessage msg = pushData.getMessage();

        // A message without a TTL is never expired here; validateServerTTL returning false means
        // it is.
        boolean isExpired = msg.getTtl() != null
                && !((NotifyApiSettings) settingsLazy.get()).validateServerTTL(msg.getIssueTime(), msg.getTtl());

        if (isExpired) {
            Logger.info("NotifyPushStateBase", "Notification has been expired by ttl when show notification");
            // The reported flag kept in pushData limits the NotifyMessageExpiredTtl event to one
            // per message across repeated calls.
            if (!pushData.isExpiredReported()) {
                ((EventManager) eventManagerLazy.get()).collectEvent("NotifyMessageExpiredTtl", pushData.getState(), stateContext.buildDebugProps(), pushData.getMessage().getMetadataJson(), stateContext.getBackgroundPriority());
                pushData.setExpiredReported();
            }

            // Defaults to false, so a message without notification content is cancelled and
            // reported as expired.
            boolean showExpired = false;
            try {
                showExpired = pushData.getMessage().requireNotification().isShowExpired();
            } catch (NotifyGcmMessage.IllegalContentException e) {
                Logger.info("NotifyPushStateBase", e, "Notification %s not contains notification information", pushData.getKey());
            }
            if (!showExpired) {
                ((NotificationBarManager) notificationsLazy.get()).cancel(pushData.getKey());
            }
            if (!showExpired) {
                return true;
            }
        }

        // Reached when the message has not expired, or has expired but may still be shown, leaving
        // the notification in place.
        return false;
    }
}
