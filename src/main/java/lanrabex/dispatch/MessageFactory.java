package lanrabex.dispatch;

import android.os.Bundle;
import android.os.Message;

import java.util.Arrays;

import lanrabex.permission.Logger;

/**
 * Builds and reads dispatch messages: {@code what} is the {@link MessageType} ordinal, and
 * {@code obj} holds the payload, the argument itself when there is one, an Object[] when there are
 * several.
 */
public final class MessageFactory {

    /**
     * Message types indexed by {@code Message.what}.
     */
    public static final MessageType[] MESSAGE_TYPES = MessageType.values();

    private MessageFactory() {
    }

    public static Message create(MessageType type, Object... payload) {
        Message message = Message.obtain();
        // The ordinal indexes MESSAGE_TYPES, so the sender and the reader must use the same enum
        // order.
        message.what = type.ordinal();
        // With no payload, obj stays null.
        if (payload != null && payload.length == 1) {
            message.obj = payload[0];
        } else if (payload != null && payload.length > 1) {
            message.obj = payload;
        }
        return message;
    }

    public static MessageType getType(Message message, String tag) {
        return getType(message, tag, DeliveryMode.NORMAL);
    }

    /**
     * Returns the type of the message and logs it: with its payload in the EXTENDED mode, alone in
     * the NORMAL mode, not at all in the NONE mode.
     */
    public static MessageType getType(Message message, String tag, DeliveryMode mode) {
        // A what outside the enum range throws ArrayIndexOutOfBoundsException.
        MessageType type = MESSAGE_TYPES[message.what];
        switch (mode) {
            case EXTENDED:
                Object payload = message.obj;
                Logger.debug(tag, "handle %s (payload: %s)", type,
                        payload instanceof Object[] ? Arrays.toString((Object[]) payload) : payload);
                break;
            case NORMAL:
                Logger.debug(tag, "handle %s", type);
                break;
            default:
                break;
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPayload(Message message) {
        return (T) message.obj;
    }

    /**
     * Index 0 of a message built with one argument is that argument.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPayload(Message message, int index) {
        // Example: create(T, a) gives getPayload(m, 0) == a, and create(T, a, b) gives
        // getPayload(m, 1) == b.
        if (index == 0 && !(message.obj instanceof Object[])) {
            return (T) message.obj;
        }
        // An index past the arguments throws ArrayIndexOutOfBoundsException.
        return (T) ((Object[]) message.obj)[index];
    }

    /**
     * The extras of a message built from an intent action.
     */
    public static Bundle getData(Message message) {
        return (Bundle) message.obj;
    }
}
