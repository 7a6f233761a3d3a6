package lanrabex.common;

import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Интерфейс используется если нужно найти в списке, подходящий по правилам, элемент
 */
public interface MessageFilter {
    /**
     * Returns the element chosen by the filter's rule, or null when none fits.
     */
    @Nullable
    NotifyGcmMessage doFilter(@Nullable List<NotifyGcmMessage> messages);
}
