package lanrabex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import lanrabex.builder.BaseNotificationBuilder;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.notification.ToastNotificationBuilder;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Posts the system notifications of push messages, tagged with the message id, and cancels them by
 * that id. It runs on the dispatcher thread, where the builders read the cached images.
 */
public final class NotificationBarManager {

    public final Context context;
    public final MessageDispatcher bus;

    public NotificationBarManager(Context context, MessageDispatcher bus) {
        this.context = context;
        this.bus = bus;
    }

    /**
     * When the user has blocked notifications, or the channel the message goes to, nothing is
     * posted and the message's logic is told with NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER.
     */
    public final void show(BaseNotificationBuilder builder) {
        // The cast fails for any builder that is not a ToastNotificationBuilder.
        final ToastNotificationBuilder toastBuilder = (ToastNotificationBuilder) builder;
        final NotifyGcmMessage.Notification notification = toastBuilder.message.requireNotification();
        final String key = toastBuilder.message.getNotifyId();
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        // Channels exist only from Android O. The two default channels are created on every call;
        // for an id that already exists the system keeps the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.lanrabex_low_notification_id),
                    context.getString(R.string.lanrabex_low_notification_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.lanrabex_high_notification_id),
                    context.getString(R.string.lanrabex_high_notification_name), NotificationManager.IMPORTANCE_HIGH));
            final NotificationChannel channel = builder.getNotificationChannel();
            if (channel != null) {
                // The group must exist before a channel that names it.
                if (!TextUtils.isEmpty(channel.getGroup())) {
                    manager.createNotificationChannelGroup(new NotificationChannelGroup(notification.getGroupId(), notification.getGroupName()));
                }
                manager.createNotificationChannel(channel);
            }
        }

        final String channelId = builder.getChannelId();
        // Checked after the channels are created, so the lookup finds the message's channel. A
        // channel the user set to IMPORTANCE_NONE blocks this message even while the app's
        // notifications are on.
        if (!manager.areNotificationsEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.getNotificationChannel(channelId).getImportance() == NotificationManager.IMPORTANCE_NONE)) {
            Logger.warn("NotificationManager", "Notifications are blocked by user, drop %s", key);
            bus.post(MessageFactory.create(MessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, key));
            return;
        }

        // The flag-true build becomes the public version, which the lock screen shows when private
        // content is hidden; the flag-false build is the full notification.
        final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, channelId);
        toastBuilder.applyToast(publicBuilder, notification.getToast(), true);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        toastBuilder.applyToast(notificationBuilder, notification.getToast(), false);
        notificationBuilder.setPublicVersion(publicBuilder.build());

        Logger.debug("NotificationManager", "Show notification %s on channel %s", key, channelId);
        // The tag is the message id and the id is always 0. Posting the same message again
        // replaces its notification, and cancel finds it by key alone.
        manager.notify(key, 0, notificationBuilder.build());
    }

    public final void cancel(String key) {
        // Must use the same tag and id 0 as show, or nothing is removed.
        NotificationManagerCompat.from(context).cancel(key, 0);
    }
}
