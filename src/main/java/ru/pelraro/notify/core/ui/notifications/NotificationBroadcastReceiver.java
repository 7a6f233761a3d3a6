/*
 * Forwards each broadcast that has a non-null intent and action to
 * NotifyConfig.handleNotificationIntent, and logs every received intent first.
 */
package ru.pelraro.notify.core.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrabex.permission.Logger;
import lanrabex.permission.NotifyConfig;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug("NotifyReceiver", "onReceive intent=" + intent);
        if (intent != null && intent.getAction() != null) {
            NotifyConfig.handleNotificationIntent(context, intent);
        }
    }

}
