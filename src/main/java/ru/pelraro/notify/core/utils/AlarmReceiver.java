package ru.pelraro.notify.core.utils;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrabex.permission.AlarmPendingData;
import lanrabex.permission.Logger;
import lanrabex.permission.NotifyConfig;

/**
 * Receives the alarms of JobBuilder: the action names the message, the extras become its Bundle.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug("AlarmReceiver", "onReceive intent=" + intent);
        // A broadcast without an action names no message, so it is dropped before reaching
        // NotifyConfig.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        NotifyConfig.handleIntent(context, intent);
    }

    /**
     * Removes the alarm first, while the PendingIntent is still live, then cancels the
     * PendingIntent itself so it can no longer be sent.
     */
    public static void cancel(Context context, AlarmPendingData data) {
        Logger.debug("AlarmReceiver", "cancel %s", data.action);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(data.pendingIntent);
        data.pendingIntent.cancel();
    }
}
