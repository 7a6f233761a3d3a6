/*
 * Receives the install-referrer broadcast and queues its referrer string for background handling.
 * It is queued under the INSTALL_REFERRER_RECEIVED action name, in a one-entry map keyed
 * install_referrer.
 */
package ru.pelraro.lanrabex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;

import ru.pelraro.notify.core.utils.IntentProcessWorker;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        // This is null when the broadcast has no referrer extra; singletonMap accepts a null
        // value, so the action is still queued.
        String referrer = intent.getStringExtra("referrer");

        Logger.debug("InstallReferrerReceiver", "install referrer received: %s", referrer);

        IntentProcessWorker.enqueueAction(
                context,
                MessageType.INSTALL_REFERRER_RECEIVED.name(),
                Collections.singletonMap("install_referrer", referrer)
        );
    }
}
