package lanrabex.dispatch;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.Collection;

/**
 * Routes messages by type to handlers registered for them on the dispatch thread.
 */
public interface MessageDispatcher {

    /**
     * Register handler for messages in dispatch thread handler
     *
     * @param type    types
     * @param handler handler callback
     */
    void register(@NonNull Collection<MessageType> type, @NonNull MessageHandler handler);

    /**
     * Send message in concrete dispatch thread handler
     *
     * @param message message to deliver
     */
    void post(@NonNull Message message);
}
