/*
 * Gives out JobBuilder instances for setting alarms and cancels the alarm broadcast aimed at
 * AlarmReceiver.
 */
package lanrabex.component;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import lanrabex.permission.AlarmPendingData;
import lanrabex.permission.AppUtils;
import lanrabex.permission.JobBuilder;
import lanrabex.permission.Logger;
import lanrabex.permission.PendingIntentFlags;

import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.utils.AlarmReceiver;

public final class AlarmSchedulerImpl implements AlarmScheduler {

    public final Context context;
    public final NetworkSettings settings;

    public AlarmSchedulerImpl(Context context, NetworkSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final JobBuilder createBuilder() {
        // The flag passed to JobBuilder is true only when the settings' background awake mode is
        // DISABLED. The settings are read on every call, not once in the constructor.
        return new JobBuilder(context, settings.backgroundAwakeMode == BackgroundAwakeMode.DISABLED);
    }

    @Override
    public final void cancelAll() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        Logger.debug("AlarmBuilder", "build %s (extras: %s, shift: %s, repeat: %s, update: %s)",
                intent, AppUtils.bundleToString(intent.getExtras()), true, false, Boolean.TRUE);
        // Cancellation works on a broadcast PendingIntent for AlarmReceiver with request code 0
        // and no extras. The action passed along is null, because an Intent built from a context
        // and a class sets none.
        AlarmReceiver.cancel(context,
                new AlarmPendingData(PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntentFlags.compat(PendingIntent.FLAG_UPDATE_CURRENT)),
                        intent.getAction()));
    }
}
