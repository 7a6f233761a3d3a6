package lanrabex.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

/**
 * Интерфейс кеша дисковых данных.
 */
public interface DiskCache {
    /**
     * Получение данных из кеша
     * @param key ключ сущности
     * @return Поток данных из кеша
     */
    @Nullable
    InputStream get(@NonNull String key);

    /**
     * Запись данных в кеш
     * @param key ключ сущности
     * @return Редактируемый объект
     */
    @Nullable
    CacheEditor put(@NonNull String key);
}
