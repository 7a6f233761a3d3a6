/*
 * Debounces writes to the NOTIFY_SETTINGS preference store through the dispatcher: each commit
 * cancels any pending write and reschedules it, while commitSync writes at once.
 */
package lanrabex.data;

import android.content.Context;

import lanrabex.component.NotifyCore;

public abstract class DelayedSettings extends PreferenceStore {
    public final NotifyCore dispatcherProvider;
    public final int commitDelayMillis;

    public DelayedSettings(final NotifyCore dispatcherProvider, Context context) {
        super(context, "NOTIFY_SETTINGS");
        this.dispatcherProvider = dispatcherProvider;
        commitDelayMillis = 1000;
    }

    /**
     * super::commit binds to the parent write, so running the task writes once and does not
     * reschedule itself.
     */
    public final Runnable commitTask = super::commit;

    /**
     * With 1000 ms, calls at 0 and 600 ms give a single write at 1600 ms.
     */
    @Override
    public final synchronized void commit() {
        dispatcherProvider.getDispatcher().removeCallbacks(commitTask);
        dispatcherProvider.getDispatcher().postDelayed(commitTask, commitDelayMillis);
    }

    @Override
    public final void commitSync() {
        super.commit();
    }
}
