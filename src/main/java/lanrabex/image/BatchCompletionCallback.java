/*
 * Listener attached to one task of a download batch that tracks completion in the manager's shared
 * batches map and posts NOTIFY_DOWNLOAD_BATCH with the batch id. A null bitmap fails the whole
 * batch at once with false. A bitmap removes this task, and when the last task leaves, the batch
 * reports true. Either way the id is then gone, so later callbacks of the same batch find no list
 * and do nothing.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import java.util.List;

import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;

public final class BatchCompletionCallback implements BitmapCallback {

    public final ImageDownloadManagerImpl manager;
    public final String batchId;
    public final ImageDownloadTask task;

    public BatchCompletionCallback(ImageDownloadManagerImpl manager, String batchId,
                            ImageDownloadTask task) {
        this.manager = manager;
        this.batchId = batchId;
        this.task = task;
    }

    @Override
    public void onReady(Bitmap bitmap) {
        boolean result = bitmap != null;
        if (!result) {
            manager.batches.remove(batchId);

            manager.messageQueue.post(MessageFactory.create(MessageType.NOTIFY_DOWNLOAD_BATCH, batchId, false));

            return;
        }

        List<ImageDownloadTask> batch = manager.batches.get(batchId);
        if (batch != null) {
            // remove drops one matching entry, so a URL listed twice in a batch adds the same task
            // twice, with two callbacks, and each removes one.
            boolean removed = batch.remove(task);
            if (!removed) {
                Logger.warn("NotifyDownloadManagerImpl", "Not found %s in %s", task.url, batchId);
            } else {
                Logger.debug("NotifyDownloadManagerImpl", "Remove %s from %s queue", task.url, batchId);
            }
            if (batch.isEmpty()) {
                manager.batches.remove(batchId);
                manager.messageQueue.post(MessageFactory.create(MessageType.NOTIFY_DOWNLOAD_BATCH, batchId, true));
            }
        }
    }
}
