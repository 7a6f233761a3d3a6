package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Интерфейс получаетля изображения
 */
public interface BitmapCallback {
    /**
     * Вызывается когда изображение загружено.
     */
    void onReady(@Nullable Bitmap bitmap);
}
