package lanrabex.builder;

import android.app.NotificationChannel;
import android.content.Context;

/**
 * Base for the builders that NotificationBarManager shows: it names the channel a notification goes
 * to.
 */
public abstract class BaseNotificationBuilder {

    public final Context context;

    public BaseNotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * Id of the channel the notification goes to; each builder must supply one, whether or not it
     * defines its own channel.
     */
    public abstract String getChannelId();

    /**
     * The message's own channel on API 26 and later; null when the message defines none.
     */
    public abstract NotificationChannel getNotificationChannel();
}
