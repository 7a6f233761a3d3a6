package lanrabex.state;

/**
 * Where a landing was opened from: the push notification itself, or a landing screen.
 */
public enum NotifySource {
    PushNotification,
    /**
     * Opened from a landing screen rather than from the notification.
     */
    NotifyActivity
}
