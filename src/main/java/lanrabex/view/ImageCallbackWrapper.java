package lanrabex.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import lanrabex.image.BitmapCallback;
import lanrabex.loader.ImageLoadListener;

/**
 * Hands a bitmap from the dispatcher thread to its listener on the main thread.
 */
public final class ImageCallbackWrapper implements BitmapCallback {
    public final ImageLoadListener listener;
    /**
     * Bound to the main looper, so the wrapper may be created on any thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageCallbackWrapper(ImageLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReady(@Nullable Bitmap bitmap) {
        // The bitmap may be null and reaches the listener as it is.
        mainHandler.post(() -> listener.onReady(bitmap));
    }
}
