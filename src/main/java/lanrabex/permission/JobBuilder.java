package lanrabex.permission;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import ru.pelraro.notify.core.utils.AlarmReceiver;

/**
 * An alarm whose intent action is a MessageType name: when it fires, AlarmReceiver turns it into
 * that message with the extras as its Bundle. A one-shot job and a periodic one with the same
 * action are separate alarms; scheduling a job again moves its pending alarm.
 */
public final class JobBuilder {

    public final Context context;
    /**
     * True when the background awake mode is DISABLED: the alarm then does not wake the device.
     */
    public final boolean awakeDisabled;
    /**
     * Targets AlarmReceiver explicitly; its action and extras decide what the alarm delivers.
     */
    public final Intent intent;
    public long delayMs;
    public long intervalMs;
    /**
     * Repeats every intervalMs.
     */
    public boolean periodic = false;
    /**
     * Scheduling again updates the extras of the pending alarm.
     */
    public boolean updateCurrent = true;
    /**
     * Scheduled at every start: an alarm already pending is kept rather than moved.
     */
    public boolean entrypoint = false;

    public JobBuilder(Context context, boolean awakeDisabled) {
        this.context = context;
        this.awakeDisabled = awakeDisabled;
        this.intent = new Intent(context, AlarmReceiver.class);
    }

    public final JobBuilder putExtra(String key, String value) {
        intent.putExtra(key, value);
        return this;
    }

    /**
     * Time before the job fires.
     */
    public final JobBuilder setTimeout(long timeoutMs) {
        return setDelay(timeoutMs);
    }

    /**
     * Time before the job fires; without it the first run comes after the interval.
     */
    public final JobBuilder setDelay(long delayMs) {
        this.delayMs = delayMs;
        return this;
    }

    public final JobBuilder setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public final void schedule() {
        // A positive delay wins; otherwise the first run is one interval away. For example, delay
        // 0 with interval 60000 fires after a minute.
        long shift = delayMs > 0 ? delayMs : intervalMs;
        Logger.debug("AlarmBuilder", "build %s (extras: %s, shift: %s, repeat: %s, update: %s)",
                intent, AppUtils.bundleToString(intent.getExtras()), shift, periodic ? intervalMs : 0, updateCurrent);
        // FLAG_NO_CREATE only looks the intent up; it returns null when no matching alarm is
        // pending.
        if (entrypoint && getPendingIntent(periodic, PendingIntent.FLAG_NO_CREATE) != null) {
            Logger.debug("AlarmBuilder", "keep pending %s", intent.getAction());
            return;
        }
        // Without FLAG_UPDATE_CURRENT, an existing pending intent keeps its old extras.
        PendingIntent pendingIntent = getPendingIntent(periodic, updateCurrent ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime alarms ignore wall-clock changes; the non-wakeup type waits until the
        // device is awake.
        int type = awakeDisabled ? AlarmManager.ELAPSED_REALTIME : AlarmManager.ELAPSED_REALTIME_WAKEUP;
        long triggerAt = SystemClock.elapsedRealtime() + shift;
        if (periodic) {
            // Inexact: the system may batch and shift the runs.
            alarmManager.setInexactRepeating(type, triggerAt, intervalMs, pendingIntent);
        } else {
            alarmManager.set(type, triggerAt, pendingIntent);
        }
    }

    /**
     * Runs the job now, the way its alarm would.
     */
    public final void commit() {
        // Does not touch any pending alarm for this job.
        NotifyConfig.handleIntent(context, intent);
    }

    /**
     * Cancels the one-shot and the periodic job with this action.
     */
    public final void cancel() {
        // Both request codes are tried, since a job can exist both as one-shot and as periodic.
        for (boolean repeating : new boolean[]{false, true}) {
            PendingIntent pendingIntent = getPendingIntent(repeating, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                AlarmReceiver.cancel(context, new AlarmPendingData(pendingIntent, intent.getAction()));
            }
        }
    }

    /**
     * The request code tells the one-shot from the periodic job. A one-shot intent is used once,
     * so a fired job no longer counts as pending.
     */
    public final PendingIntent getPendingIntent(boolean repeating, int flags) {
        // Extras are not part of the match, so jobs that differ only in extras share one alarm.
        return PendingIntent.getBroadcast(context, repeating ? 1 : 0, intent,
                PendingIntentFlags.create(repeating ? flags : flags | PendingIntent.FLAG_ONE_SHOT));
    }
}
