package lanrabex.permission;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Adds {@link PendingIntent#FLAG_IMMUTABLE} on the platforms that require a mutability flag.
 */
public final class PendingIntentFlags {

    private PendingIntentFlags() {
    }

    public static int create(int flags) {
        // Android 12 (S) and later require a mutability flag on a PendingIntent; earlier versions
        // keep the given flags.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    public static int compat(int flags) {
        return create(flags);
    }
}
