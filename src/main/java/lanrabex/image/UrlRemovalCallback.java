/*
 * Listener that removes a URL's pending task from the manager once that task reports any result,
 * bitmap or null, so the next request for the URL creates a new task.
 */
package lanrabex.image;

import android.graphics.Bitmap;

public final class UrlRemovalCallback implements BitmapCallback {
    public final ImageDownloadManagerImpl manager;
    public final String url;

    public UrlRemovalCallback(ImageDownloadManagerImpl manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void onReady(Bitmap bitmap) {
        manager.downloads.remove(this.url);
    }
}
