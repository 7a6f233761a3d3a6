/*
 * Turns system time, date and time-zone change broadcasts into queued IntentProcessWorker jobs,
 * but only when AppComponentHolder.hasInstallation is true for the context. A time-zone change
 * carries the new "time-zone" extra. Time and date changes share one message type with no extras,
 * and other actions are logged and ignored.
 */
package ru.pelraro.notify.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageType;

public class TimeChangeReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (context == null || intent == null || intent.getAction() == null ||
				!AppComponentHolder.hasInstallation(context)) {
			return;
		}
		String actionName = null;
		Map<String, Object> extras = null;
		switch (intent.getAction()) {
			case Intent.ACTION_TIMEZONE_CHANGED:
				actionName = MessageType.API_TIME_ZONE_CHANGED.name();
				extras = Collections.<String, Object>singletonMap("time-zone", intent.getStringExtra("time-zone"));
				break;
			case Intent.ACTION_TIME_CHANGED:
			case Intent.ACTION_DATE_CHANGED:
				// extras stays null here, so enqueueAction uses an empty map and the job's input
				// holds only ACTION_NAME.
				actionName = MessageType.API_DATE_TIME_CHANGED.name();
				break;
			default:
				Log.w("TimeChangeReceiver", "Ignore unknown action: " + intent.getAction());
				return;
		}

		IntentProcessWorker.enqueueAction(context, actionName, extras);
	}
}
