package lanrabex.dispatch;

import android.os.Message;

import dagger.Lazy;

import java.util.Collection;
import java.util.LinkedHashSet;

import lanrabex.component.NotifyCore;

/**
 * Specific router - do not need to block wait, always dispatches from one thread. Only expected
 * messages are handled via component's registered callbacks. It will throw exceptions immediately
 * in important cases.
 */
public final class ComponentMessageRouter implements MessageDispatcher {

    /**
     * Indexed by message type ordinal; a slot stays null until a handler registers for that type,
     * and the set keeps registration order without duplicates.
     */
    public final LinkedHashSet<MessageHandler>[] handlersByType =
            new LinkedHashSet[MessageFactory.MESSAGE_TYPES.length];
    public final Lazy<NotifyCore> dispatcherProvider;

    public ComponentMessageRouter(Lazy<NotifyCore> dispatcherProvider) {
        this.dispatcherProvider = dispatcherProvider;
    }

    @Override
    public final void post(Message message) {
        // Calls from other threads are re-posted so that the handler sets are only read and
        // changed on the dispatch thread.
        if (dispatcherProvider.get().getDispatcher().isOnDispatchThread()) {
            // Specific impl for this router, supports only message handling from
            // the dispatch thread.
            if (message.what < 0 || message.what >= handlersByType.length) {
                throw new IllegalArgumentException("Illegal message type");
            }

            Iterable<MessageHandler> handlers = handlersByType[message.what];
            // Types with no registered handler are dropped without error.
            if (handlers == null) {
                return;
            }

            // Every handler is called even when an earlier one returns true; the result does not
            // stop dispatch.
            for (MessageHandler handler : handlers) {
                handler.handleMessage(message);
            }
        } else {
            dispatcherProvider.get().getDispatcher().post(() -> post(message));
        }
    }

    @Override
    public final void register(Collection<MessageType> types, MessageHandler handler) {
        // Registration off the dispatch thread throws instead of being re-posted, since the
        // handler sets are not synchronized.
        if (dispatcherProvider.get().getDispatcher().isOnDispatchThread()) {
            for (MessageType type : types) {
                LinkedHashSet<MessageHandler> handlers = handlersByType[type.ordinal()];

                if (handlers == null) {
                    handlers = new LinkedHashSet<>();
                    handlersByType[type.ordinal()] = handlers;
                }

                handlers.add(handler);
            }
        } else {
            throw new IllegalArgumentException(
                    "Components must be registered in the dispatcher thread");
        }
    }
}
