package lanrabex.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.notify.core.utils.IntentProcessWorker;

/**
 * Process-wide switches, and the entry that turns notification intents into dispatch messages: the
 * intent's action names the message type and its extras become the message's Bundle.
 */
public final class NotifyConfig {

    public static volatile boolean enabled = true;
    public static volatile boolean runImmediately = false;
    /**
     * Open and button intents start NotifyStartActivity instead of reaching the receiver.
     */
    public static volatile boolean useStartActivity = true;

    private NotifyConfig() {
    }

    public static void handleIntent(Context context, Intent intent) {
        // Copied into a plain map for the worker; each value keeps its type.
        final Map<String, Object> extras = new HashMap<>();
        final Bundle bundle = intent.getExtras();
        // An intent without extras gives an empty map, never null.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        IntentProcessWorker.enqueueAction(context, intent.getAction(), extras);
    }

    /**
     * Takes the same path as handleIntent.
     */
    public static void handleNotificationIntent(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
