/*
 * Stacks a delayed progress bar under an image view and starts image downloads for it. Each
 * constructor builds both children through setupViews. setImageUrl hides the image, arms the
 * progress bar and asks the notification download manager to fetch the URL, with an
 * ImageLoadListener built from this view and the URL as the callback.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import lanrabex.image.ImageDownloadManager;
import lanrabex.loader.ImageLoadListener;
import lanrabex.permission.Logger;
import lanrabex.view.ImageCallbackWrapper;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;

public class NotifyImageView extends FrameLayout {

    public ProgressBarWithDelay progressBar;
    public ImageView imageView;
    /**
     * Holds the URL of the latest setImageUrl request; it is null until the first one.
     */
    public String imageUrl = null;

    public NotifyImageView(@NonNull Context context) {
        super(context);
        setupViews(context, null, null);
    }

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, attrs, null);
    }

    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NotifyImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes, String UNUSED, ImageView UNUSED_2) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews(context, attrs, defStyleAttr);
    }

    public void setImageUrl(@NonNull String url, @Nullable String notifyId) {
        Logger.debug("NotifyImageView", "Request %s for %s", url, notifyId);

        imageUrl = url;
        // The previous image stays hidden from the moment a new request starts.
        imageView.setVisibility(GONE);
        // The spinner appears only if its pending flag is still set 3 seconds later.
        progressBar.showWithDelay();

        ImageDownloadManager downloadManager = NotificationFactory.get(getContext()).getNotifyDownloadManager();
        ImageCallbackWrapper callback = new ImageCallbackWrapper(new ImageLoadListener(this, url));
        downloadManager.downloadImage(url, callback, notifyId);
    }

    public final void setupViews(Context context, AttributeSet attrs, Integer defStyle) {
        // Inflated with attachToRoot false so it can be added explicitly; because it is added
        // first, it is drawn below the image.
        progressBar = (ProgressBarWithDelay) LayoutInflater.from(context).inflate(R.layout.view_progressbar_with_delay, this, false);
        addView(progressBar);

        // The three-argument constructors may pass a null style; 0 means no default style
        // attribute.
        if (defStyle == null)
            defStyle = 0;

        // The image view gets the same XML attributes as this frame, so attributes set on the
        // layout tag also reach the image.
        imageView = new ImageView(context, attrs, defStyle);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(imageView);
    }
}
