package lanrabex.permission;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user lets the application show notifications.
 */
public enum NotificationStatus {
    ENABLED,
    DISABLED;

    public static NotificationStatus getStatus(Context context) {
        // Only the app-wide switch; a channel the user blocked still reads as ENABLED.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? ENABLED : DISABLED;
    }
}
