/*
 * Message callback; the shown dispatchers call it but ignore its boolean result.
 */
package lanrabex.dispatch;

import android.os.Message;

import androidx.annotation.NonNull;

public interface MessageHandler {
    boolean handleMessage(@NonNull Message message);
}
