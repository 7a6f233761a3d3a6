/*
 * Bridges platform push callbacks into the app. Incoming messages go straight to
 * AppComponentHolder. A new token only schedules a one-time token refresh action, and only once an
 * installation exists for the context.
 */
package lanrabex.events;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.JobType;
import ru.pelraro.lanrabex.api.PlatformMessageHandler;
import ru.pelraro.notify.core.utils.IntentProcessWorker;

public final class PushMessageHandler implements PlatformMessageHandler {
    public final void onMessageReceived(Context context, Map pushData) {
        AppComponentHolder.handlePushMessage(context, pushData);
    }

    public final void onNewToken(Context context, String token) {
        if (AppComponentHolder.hasInstallation(context)) {
            // Enum values are sent by name, so the receiver must match them as strings.
            Map data = Collections.singletonMap("gcm_token_check_type", JobType.ONCE.name());
            IntentProcessWorker.enqueueAction(context, MessageType.GCM_REFRESH_TOKEN.name(), data);
        }
    }
}
