/*
 * Picks one message at random from the list, or returns null for a null or empty list.
 */
package lanrabex.common;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Random;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Объект, возвращающий случайный элемент.
 */
public final class RandomMessageFilter implements MessageFilter {

    @Nullable
    @Override
    public NotifyGcmMessage doFilter(@Nullable List<NotifyGcmMessage> messages) {
        if (messages != null && messages.size() > 0) {
            // nextInt(size) yields 0 to size-1, e.g. 0..2 for three messages, so the index is
            // always valid.
            return messages.get(new Random().nextInt(messages.size()));
        }
        return null;
    }
}
