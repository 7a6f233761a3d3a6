/*
 * Preference store whose commit() is debounced: each call removes the pending write and schedules
 * it again one second later on the handler, so a burst of changes ends in one write. commitSync
 * writes at once.
 */
package lanrabex.component;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import lanrabex.data.PreferenceStore;

public final class DebouncedPreferences extends PreferenceStore {

    public final Handler handler;
    public final Runnable commitRunnable = super::commit;

    public DebouncedPreferences(Handler handler, Context context) {
        super(context, "NOTIFY_DEBUG_SETTINGS");
        this.handler = handler;
    }

    @Override
    public final synchronized void commit() {
        handler.removeCallbacks(commitRunnable);
        handler.postDelayed(commitRunnable, DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public final void commitSync() {
        super.commit();
    }
}
