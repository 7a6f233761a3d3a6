package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.component.Initializable;

/**
 * Интерфейс менеджер для загрузки изображений, расширяется интерфейсом
 * для инициализации {@link Initializable}.
 */
public interface ImageDownloadManager extends Initializable {
    /**
     * Must run before any download so that server and memory messages reach this manager.
     */
    @Override
    void initialize();

    /**
     * Начинает загрузку изображени по указанному url.
     *
     * @param url Ссылка на картинку.
     * @param callback Слушатель, получающий изображение.
     * @param eventName Имя события, нужно для логгирования.
     */
    void downloadImage(@NonNull String url, @NonNull BitmapCallback callback, @Nullable String eventName);

    /**
     * Возвращает картинку если она в кеше или запускает ее загрузку.
     *
     * @param url Путь к картинке.
     * @param eventName Имя события, нужно для логгирования.
     * @return Экземпляр Bitmap в случае если картинка найдена в кеше или null, если ее нет в кеше.
     */
    @Nullable
    Bitmap getCachedBitmap(@Nullable String url, @Nullable String eventName);

    /**
     * Начинает загрузку изображени по указанному url.
     *
     * @param urls Список ссылок на картинку.
     * @return Если все картинки уже в кеше возвращает null, иначе идентификатор запуска батча, нужен
     *         для последующего слушания сообщения.
     */
    @Nullable
    String downloadBatch(@NonNull List<String> urls);
}
