/*
 * Builds the Android notification for a pushed message's toast. On API 26 and above it builds a
 * NotificationChannel from the message's channel settings and caches it in the public field, and
 * getChannelId picks the low id, that channel's id or the high id. applyToast fills a
 * NotificationCompat.Builder with text, small and large icons, accent color, dismiss and open
 * intents, a picture or text style and the action buttons. The image manager supplies the bitmaps,
 * and a missing or failing image falls back to the text style. The private accessors rethrow
 * content errors as IllegalArgumentException, which escapes getNotificationChannel's catch and
 * reaches the caller.
 */
package lanrabex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

import lanrabex.builder.BaseNotificationBuilder;
import lanrabex.dispatch.MessageType;
import lanrabex.image.ImageDownloadManager;
import lanrabex.permission.Logger;
import lanrabex.permission.NotifyConfig;
import lanrabex.permission.PendingIntentFlags;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.LandingType;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.activities.NotifyStartActivity;
import ru.pelraro.notify.core.ui.notifications.NotificationBroadcastReceiver;

public final class ToastNotificationBuilder extends BaseNotificationBuilder {

    /**
     * Cache for the built channel: null until a build succeeds, then returned by every later call
     * without reading the message again; a build that returns null leaves it null, so the next
     * call parses again.
     */
    public NotificationChannel channel;

    public final ImageDownloadManager cache;
    public final NotifyGcmMessage message;
    /**
     * When true, getChannelId returns the low-priority resource id and never builds a channel.
     */
    public final boolean lowPriority;

    public ToastNotificationBuilder(Context context, ImageDownloadManager cache, NotifyGcmMessage message, boolean lowPriority) {
        super(context);
        this.cache = cache;
        this.message = message;
        this.lowPriority = lowPriority;
    }

    @Override
    public final String getChannelId() {
        if (lowPriority) {
            return context.getString(R.string.lanrabex_low_notification_id);
        }
        // The channel id is consulted only on API 26 and above; below that, or when no channel can
        // be built (missing id or name, bad content), the high-priority resource id is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final NotificationChannel channel = getNotificationChannel();
            if (channel != null && !TextUtils.isEmpty(channel.getId())) {
                return channel.getId();
            }
        }
        return context.getString(R.string.lanrabex_high_notification_id);
    }

    @Override
    public final NotificationChannel getNotificationChannel() {
        // NotificationChannel does not exist before API 26, so nothing is built or cached there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        if (this.channel != null) {
            return this.channel;
        }
        try {
            // A content error from here or from the nested reads below is caught at the end,
            // logged, and turned into a null result.
            final NotifyGcmMessage.Notification notification = message.requireNotification();
            final String channelId = notification.getChannelId();
            // The channel needs both an id and a name; if either is empty the method returns null
            // and the caller falls back to the high-priority id.
            if (TextUtils.isEmpty(channelId)) {
                return null;
            }
            final String channelName = notification.getChannelName();
            if (TextUtils.isEmpty(channelName)) {
                return null;
            }

            final int priority;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                priority = 0;
            } else {
                // Only the three known importances map to platform constants; any other value
                // throws IllegalArgumentException, which the catch below does not handle, so it
                // reaches the caller.
                switch (notification.requireChannelImportance()) {
                    case DEFAULT:
                        priority = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                    case HIGH:
                        priority = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    case LOW:
                        priority = NotificationManager.IMPORTANCE_LOW;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }

            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    priority
            );

            notificationChannel.setDescription(notification.getChannelDescription());
            if (isUseLed()) {
                final int ledColor = getLedColor();
                // The -1 returned for a missing color leaves lights off; any other color turns them
                // on, opaque ones too (they are negative ints).
                if (ledColor != -1) {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(getLedColor());
                } else {
                    notificationChannel.enableLights(false);
                }
            } else {
                notificationChannel.enableLights(false);
            }

            // The platform reads the pattern as alternating off and on durations in milliseconds,
            // so this waits 500 ms and then vibrates for 500 ms.
            if (isUseVibration()) {
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{500, 500});
            } else {
                notificationChannel.enableVibration(false);
            }

            // No sound overrides the requested importance, so a HIGH channel with sound off ends
            // up at IMPORTANCE_LOW.
            if (!isUseSound()) {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }


            // The group is attached only when both group id and name are present; only the id is
            // passed to the channel.
            if (!TextUtils.isEmpty(notification.getGroupId()) && !TextUtils.isEmpty(notification.getGroupName())) {
                notificationChannel.setGroup(notification.getGroupId());
            }
            // Cached only after every setting has been applied, so an exception above leaves no
            // partly built channel behind.
            this.channel = notificationChannel;

        } catch (NotifyGcmMessage.IllegalContentException e) {
            Logger.error("ContentNotification", "Failed to build notification channel", e);
            return null;
        }
        return channel;
    }

    // The following accessors turn invalid message content into an unchecked failure.
    private boolean isUseLed() {
        try {
            return message.requireNotification().isUseLed();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A missing color comes back as -1, the value getNotificationChannel checks to leave lights
     * off.
     */
    private int getLedColor() {
        try {
            final Integer ledColor = message.requireNotification().getLedColor();
            return ledColor != null ? ledColor : -1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isUseVibration() {
        try {
            return message.requireNotification().isUseVibration();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isUseSound() {
        try {
            return message.requireNotification().isUseSound();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fills the builder from the toast. When publicVersion is true the public title and content are shown
     * instead of the private ones, but the ticker always carries the private content.
     */
    public final void applyToast(NotificationCompat.Builder builder, NotifyGcmMessage.Notification.Toast toast, boolean publicVersion) {
        builder.setContentTitle(publicVersion ? toast.getPublicTitle() : toast.getTitle());
        builder.setContentText(publicVersion ? toast.getPublicContent() : toast.getContent());
        builder.setTicker(toast.getContent());
        builder.setWhen(message.getTimestamp());

        final PendingIntent emptyIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntentFlags.create(0));
        builder.setContentIntent(emptyIntent);

        // Small icon order: the toast's icon name, otherwise the name configured in resources,
        // otherwise the default. A toast name that does not resolve goes straight to the default
        // and skips the resource name. getIdentifier is called with no type, so the name must
        // carry it, e.g. "drawable/name", and an unresolved name gives 0.
        int smallIconId = R.drawable.lanrabex_default_icon;
        if (!TextUtils.isEmpty(toast.getIconName())) {
            final int id = context.getResources().getIdentifier(toast.getIconName(), null, context.getPackageName());
            if (id > 0) {
                smallIconId = id;
            } else {
                Logger.warning("ContentNotification", "Resource id %d not found for icon name %s", id, toast.getIconName());
            }
        } else {
            final String resourceIconName = context.getString(R.string.lanrabex_resource_icon_id);
            if (!TextUtils.isEmpty(resourceIconName)) {
                final int id = context.getResources().getIdentifier(resourceIconName, null, context.getPackageName());
                if (id > 0) {
                    smallIconId = id;
                } else {
                    Logger.warning("ContentNotification", "Resource id %d not found for icon name (from resources) %s", id, resourceIconName);
                }
            }
        }
        builder.setSmallIcon(smallIconId);
        // The toast's accent color wins; otherwise a color resource named by a string resource is
        // used; if neither resolves, no color is set.
        Integer color = toast.getAccentColor();
        if (color == null) {
            String resourceColorName = context.getString(R.string.lanrabex_resource_color_id);
            if (!TextUtils.isEmpty(resourceColorName)) {
                final int id = context.getResources().getIdentifier(resourceColorName, null, context.getPackageName());
                if (id > 0) {
                    color = ContextCompat.getColor(context, id);
                } else {
                    Logger.warning("ContentNotification", "Color id %d not found for color name (from resources) %s", id, resourceColorName);
                }
            }
        }
        if (color != null) {
            builder.setColor(color);
        }

        // The dismiss broadcast carries the message's notify id so the receiver can tell which
        // notification was removed.
        Intent intentDelete = new Intent(context, NotificationBroadcastReceiver.class)
                .setAction(MessageType.NOTIFY_MANAGER_DISMISS_ACTION.toString())
                .putExtra("notification_id", message.getNotifyId());
        // PendingIntent matching ignores extras, so a fresh random request code keeps this
        // notification's dismiss intent from matching, and FLAG_CANCEL_CURRENT from cancelling,
        // the one of an earlier notification with the same action.
        int idIntent = new Random().nextInt();
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, idIntent, intentDelete, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setDeleteIntent(deleteIntent);

        Intent intentOpen;
        PendingIntent pendingIntentContent;
        // With the start-activity setting the open action goes to an activity kept out of history,
        // recents and animation; otherwise it is a broadcast. The same flag is checked again
        // below, so the target class and the getActivity or getBroadcast call stay paired.
        if (NotifyConfig.useStartActivity) {
            intentOpen = new Intent(context, NotifyStartActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .setAction(MessageType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        } else {
            intentOpen = new Intent(context, NotificationBroadcastReceiver.class)
                    .setAction(MessageType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        }
        intentOpen
                .putExtra("notification_id", message.getNotifyId());
        idIntent = new Random().nextInt();
        if (NotifyConfig.useStartActivity) {
            pendingIntentContent = PendingIntent.getActivity(context, idIntent, intentOpen, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            pendingIntentContent = PendingIntent.getBroadcast(context, idIntent, intentOpen, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT));
        }
        builder.setContentIntent(pendingIntentContent);

        // The large icon comes only from the image manager; a missing bitmap or any exception is
        // logged and the notification is shown without it.
        if (!TextUtils.isEmpty(toast.getIconUrl())) {
            try {
                Bitmap iconImage = cache.getCachedBitmap(toast.getIconUrl(), "ContentNotification");
                if (iconImage != null) {
                    builder.setLargeIcon(iconImage);
                } else {
                    Logger.info("ContentNotification", "Not found bitmap to show small image notification");
                }
            } catch (Exception e) {
                Logger.error("ContentNotification", "Failed to show image small image.", e);
            }
        }

        // The label lets the missing-icon case below leave the block right after setting the text
        // style.
        styleSetup:
        if (TextUtils.isEmpty(toast.getBigImageUrl())) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBigContent()));
        } else {
            try {
                final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

                // If an icon URL is given but its bitmap is missing, the whole picture style is
                // dropped for text, even when the big image itself could be loaded.
                if (!TextUtils.isEmpty(toast.getIconUrl())) {
                    final Bitmap iconImage = cache.getCachedBitmap(toast.getIconUrl(), "ContentNotification");
                    if (iconImage != null) {
                        final int featureWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        final int featureHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                        // Oversized icons are center-cropped and scaled to the platform's
                        // large-icon size, e.g. a 256×256 bitmap against a 64×64 slot becomes a
                        // 64×64 thumbnail; smaller ones are used as is.
                        if (iconImage.getWidth() > featureWidth || iconImage.getHeight() > featureHeight) {
                            Logger.info("ContentNotification",
                                    "Downscale image to %s %d x %d", toast.getIconUrl(), featureWidth, featureHeight);
                            style.bigLargeIcon(ThumbnailUtils.extractThumbnail(iconImage, featureWidth, featureHeight));
                        } else {
                            style.bigLargeIcon(iconImage);
                        }
                    } else {
                        Logger.info("ContentNotification", "Not found bitmap for show big large icon image notification. Fallback to text");
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBigContent()));
                        break styleSetup;
                    }
                }

                final Bitmap image = cache.getCachedBitmap(toast.getBigImageUrl(), "ContentNotification");
                if (image != null) {
                    style.bigPicture(image);
                    // The summary under the picture follows publicVersion, like the title and text
                    // set above.
                    style.setSummaryText(publicVersion ? toast.getPublicContent() : toast.getContent());
                    builder.setStyle(style);
                } else {
                    Logger.info("ContentNotification", "Not found bitmap for show big image notification. Fallback to text");
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBigContent()));
                }
            } catch (Exception e) {
                Logger.error("ContentNotification", "Failed to show image notification. Fallback to text.", e);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(toast.getBigContent()));
            }
        }

        // The button at index i is read twice: from the message's notification for its landing,
        // and from the toast for its text and icon.
        for (int i = 0; i < toast.getButtons().length; i++) {
            final NotifyGcmMessage.Notification.Button button = message.requireNotification().getToast().getButtons()[i];
            final NotifyGcmMessage.Notification.Landing landing = NotifyGcmMessage.Notification.findLanding(
                    button.requireLanding(),
                    message.requireNotification().getLandings()
            );
            // Buttons whose landing is DISMISS always go to the broadcast receiver; others open
            // the start activity when that setting is on.
            boolean isOpenApp = landing.requireType() != LandingType.DISMISS;

            final Intent intent;
            if (isOpenApp && NotifyConfig.useStartActivity) {
                intent = new Intent(context, NotifyStartActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .setAction(MessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            } else {
                intent = new Intent(context, NotificationBroadcastReceiver.class)
                        .setAction(MessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            }
            // The receiver gets the notify id and the button's position in the toast's button
            // array, so the order of the buttons decides which index each one carries.
            intent.putExtra("notification_id", message.getNotifyId())
                    .putExtra("button_index", i);
            // Each button gets its own random request code because the button intents differ only
            // in extras, which PendingIntent matching ignores; a shared code would let
            // FLAG_CANCEL_CURRENT cancel the other buttons' intents.
            final int intentId = new Random().nextInt();

            final PendingIntent pendingIntent;
            if (isOpenApp && NotifyConfig.useStartActivity) {
                pendingIntent = PendingIntent.getActivity(context, intentId, intent, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT));
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, intentId, intent, PendingIntentFlags.create(PendingIntent.FLAG_CANCEL_CURRENT));
            }
            // An unresolved button icon name silently falls back to the default icon, without the
            // warning logged for the small icon.
            int buttonIconId = R.drawable.lanrabex_default_icon;
            final NotifyGcmMessage.Notification.Button requiredButton = toast.getButtons()[i];
            if (!TextUtils.isEmpty(requiredButton.getIconName())) {
                final int localButtonId = context.getResources().getIdentifier(requiredButton.getIconName(), null, context.getPackageName());
                if (localButtonId > 0) {
                    buttonIconId = localButtonId;
                }
            }
            // requireText enforces a text for every button; the action is added in the toast's
            // button order.
            builder.addAction(buttonIconId, requiredButton.requireText(), pendingIntent);
        }

    }
}
