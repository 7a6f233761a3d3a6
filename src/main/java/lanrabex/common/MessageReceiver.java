package lanrabex.common;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Объект для работы с GCM message
 */
public interface MessageReceiver {
    /**
     * The message may be null, so implementations must check it before use.
     */
    void onReceive(@Nullable NotifyGcmMessage notifyMessage);
}
