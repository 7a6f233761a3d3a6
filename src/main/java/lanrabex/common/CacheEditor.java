package lanrabex.common;

import androidx.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Объект для редактирования объекта в кеше
 */
public interface CacheEditor {
    /**
     * Получить поток для записи данных в кеш
     */
    OutputStream getStream();

    /**
     * Применить изменения в кеше
     */
    @Nullable
    InputStream commit();

    /**
     * Отменить применение исходящего потока
     */
    void abort();
}
