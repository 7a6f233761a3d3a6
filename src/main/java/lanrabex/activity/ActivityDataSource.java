package lanrabex.activity;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import lanrabex.common.MessageReceiver;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Hands a message requested for a screen or a view to its owner on the main thread.
 */
public final class ActivityDataSource implements MessageReceiver {
    public final MessageReceiver owner;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ActivityDataSource(MessageReceiver owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(@Nullable NotifyGcmMessage notifyMessage) {
        // Posting means the owner always runs on the main thread, on a later loop turn even when
        // called there; a null message is passed on unchanged.
        mainHandler.post(() -> owner.onReceive(notifyMessage));
    }
}
