package lanrabex.loader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import lanrabex.image.BitmapCallback;

import ru.pelraro.lanrabex.ui.views.NotifyImageView;

/**
 * Shows a downloaded image in the view that asked for it. Runs on the main thread; a result for a
 * url the view no longer wants is dropped.
 */
public final class ImageLoadListener implements BitmapCallback {
    public final NotifyImageView view;
    public final String url;

    public ImageLoadListener(NotifyImageView view, String url) {
        this.view = view;
        this.url = url;
    }

    @Override
    public void onReady(@Nullable Bitmap bitmap) {
        // The view may have been given another url since the request. TextUtils.equals also treats
        // two nulls as equal.
        if (!TextUtils.equals(view.imageUrl, url)) {
            return;
        }
        // The pending show is cleared too, or the spinner would still appear after its delay.
        view.progressBar.showPending = false;
        view.progressBar.hide();
        // With a null bitmap, only the spinner is hidden and the image view keeps its state.
        if (bitmap != null) {
            view.imageView.setImageBitmap(bitmap);
            view.imageView.setVisibility(View.VISIBLE);
        }
    }
}
