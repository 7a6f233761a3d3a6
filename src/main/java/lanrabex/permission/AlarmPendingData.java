package lanrabex.permission;

import android.app.PendingIntent;

/**
 * An alarm's pending intent together with the action it was built for.
 */
public final class AlarmPendingData {

    public final PendingIntent pendingIntent;
    /**
     * The intent's action, carried separately because a PendingIntent does not expose its intent.
     */
    public final String action;

    public AlarmPendingData(PendingIntent pendingIntent, String action) {
        this.pendingIntent = pendingIntent;
        this.action = action;
    }
}
