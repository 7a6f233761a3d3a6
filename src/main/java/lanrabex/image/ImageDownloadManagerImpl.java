/*
 * Downloads and caches images keyed by URL; downloadImage, getCachedBitmap and downloadBatch do
 * their work only on the core dispatcher's thread. Each URL has at most one pending
 * ImageDownloadTask in downloads. createDownload registers it with a UrlRemovalCallback that drops
 * the entry once the task calls its listeners, so the next request starts a fresh task. Callers
 * add their listeners and call start, which may return a bitmap at once. After initialize
 * registers with the dispatcher, handleMessage routes server messages to the task whose URL
 * matches the request. downloadBatch groups tasks under an id in batches, which
 * BatchCompletionCallback resolves.
 */
package lanrabex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lanrabex.api.ApiRequestFactory;
import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import lanrabex.context.RequestSender;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class ImageDownloadManagerImpl implements ImageDownloadManager, MessageHandler {
    public final MessageDispatcher messageQueue;
    public final Lazy diskCache;
    public final Lazy analytics;
    public final NotifyCore core;
    public final Context appContext;
    /**
     * Pending task per URL: createDownload adds an entry, and the task's UrlRemovalCallback
     * removes it.
     */
    public final HashMap<String, ImageDownloadTask> downloads;
    /**
     * Batch id mapped to the tasks still outstanding in that batch; BatchCompletionCallback
     * removes tasks and drops the id on completion or on the first failure.
     */
    public final HashMap<String, List<ImageDownloadTask>> batches;
    public final Lazy requestSender;
    public final ApiRequestFactory requestFactory;
    /**
     * Static, so one memory cache is shared by all manager instances; it stays null until the
     * first createDownload and is emptied on APP_ON_LOW_MEMORY.
     */
    public static BitmapLruCache bitmapCache;

    public ImageDownloadManagerImpl(Lazy requestSender, ApiRequestFactory requestFactory,
                                    MessageDispatcher messageQueue, Lazy diskCache,
                                    NotifyCore core, Context appContext, Lazy analytics) {
        this.downloads = new HashMap<>();
        this.batches = new HashMap<>();
        this.requestSender = requestSender;
        this.requestFactory = requestFactory;
        this.messageQueue = messageQueue;
        this.diskCache = diskCache;
        this.core = core;
        this.appContext = appContext;
        this.analytics = analytics;
    }

    /**
     * Subscribes to server results, removals and failures plus low-memory events, then checks free
     * space in the cache directory. Example: 5 GB free of 64 GB gives 500/64 = 7 percent, which is
     * at most 10, so it logs, records an OnLowStorage event with "7" and posts APP_ON_LOW_STORAGE.
     */
    @Override
    public void initialize() {
        List<MessageType> types = Arrays.asList(MessageType.SERVER_ACTION_FAILURE,
                MessageType.SERVER_ACTION_REMOVED, MessageType.SERVER_ACTION_RESULT, MessageType.APP_ON_LOW_MEMORY);
        messageQueue.register(types, this);

        File cacheDir = this.appContext.getCacheDir();
        long freeSpace = cacheDir.getFreeSpace();
        long totalSpace = cacheDir.getTotalSpace();
        // Integer division truncates, as in 7.8 becoming 7; a total space of 0 would throw
        // ArithmeticException here.
        long percent = (freeSpace * 100) / totalSpace;
        Logger.debug("NotifyDownloadManagerImpl", "Storage %s/%s=%s", freeSpace, totalSpace, percent);
        if (percent <= 10L) {
            Logger.warn("NotifyDownloadManagerImpl", "Low memory!");
            ((EventManager) this.analytics.get()).collectEvent("OnLowStorage", String.format(Locale.US, "%s", percent), null, null, 5);

            Message message = MessageFactory.create(MessageType.APP_ON_LOW_STORAGE, (Object) null);
            messageQueue.post(message);
        }
    }

    /**
     * Extracts the originating request from each server message: for results from the response's
     * request field, for removals from the payload itself, and for failures from payload index 0.
     * Low-memory messages clear the bitmap cache and then return false, because they carry no
     * request.
     */
    @Override
    public boolean handleMessage(Message message) {
        Logger.debug("NotifyDownloadManagerImpl", "handle message %s", message);
        MessageType messageType = MessageFactory.getType(message, "NotifyDownloadManagerImpl");

        RequestBase request = null;
        switch (messageType) {
            case SERVER_ACTION_RESULT: {
                ResponseBase responseBase = (ResponseBase) MessageFactory.getPayload(message);
                request = responseBase.request;
                break;
            }
            case SERVER_ACTION_REMOVED: {
                request = (RequestBase) MessageFactory.getPayload(message);
                break;
            }
            case SERVER_ACTION_FAILURE: {
                request = (RequestBase) MessageFactory.getPayload(message, 0);
                break;
            }
            case APP_ON_LOW_MEMORY:
                if (bitmapCache != null) {
                    bitmapCache.evictAll();
                }
                break;
            default:
                break;
        }

        // Messages without a request URL, or whose URL has no pending task, return false.
        if (request == null || TextUtils.isEmpty(request.getRequestUrl())) {
            return false;
        }

        ImageDownloadTask download = this.downloads.get(request.getRequestUrl());
        if (download == null) {
            return false;
        }

        // The request URL must equal the image URL used as the key in downloads; the task handles
        // the message from here.
        return download.handleMessage(messageType, message);
    }

    /**
     * Called off the dispatcher thread, it reposts itself to the dispatcher and returns at once.
     * On that thread it reuses or creates the task for url, adds the callback and starts the task.
     */
    @Override
    public void downloadImage(String url, BitmapCallback callback, String eventName) {
        if (core.getDispatcher().isOnDispatchThread()) {
            ImageDownloadTask task = this.downloads.get(url);
            if (task == null) {
                if (eventName == null) {
                    callback.toString();
                }
                task = this.createDownload(url);
            }
            task.listeners.add(callback);
            // A start exception is only logged; the callback stays registered and is not notified
            // of the failure here.
            try {
                task.start(this.requestFactory, (RequestSender) this.requestSender.get(), this.core);
            } catch (Exception e) {
                ErrorLogger.logError("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, eventName);
            }
        } else {
            this.core.getDispatcher().post(() -> {
                downloadImage(url, callback, eventName);
            });
        }
    }

    /**
     * A memory-cache hit returns at once. On a miss it ensures a task exists for url and returns
     * whatever start returns, or null if start throws. No listener from the caller is attached, so
     * a later result reaches only the task's existing listeners.
     */
    @Override
    @Nullable
    public Bitmap getCachedBitmap(@Nullable String url, @Nullable String eventName) {
        if (!core.getDispatcher().isOnDispatchThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }
        if (url == null) {
            return null;
        }
        // The cache is created lazily together with the first download.
        Bitmap bitmap = bitmapCache != null ? bitmapCache.get(url) : null;
        if (bitmap != null) {
            return bitmap;
        }

        Logger.warn("NotifyDownloadManagerImpl", "Not found bitmap in cache in %s. All current urls for download: %s",
                url, Arrays.toString(downloads.keySet().toArray()));
        ImageDownloadTask task = this.downloads.get(url);
        if (task == null) {
            task = this.createDownload(url);
        }
        try {
            return task.start(requestFactory, (RequestSender) requestSender.get(), core);
        } catch (Exception e) {
            ErrorLogger.logError("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, eventName);
            return null;
        }
    }

    /**
     * Returns null when the list is empty or every non-empty URL got a bitmap straight from start.
     * Otherwise it returns the batch id, whose outcome is posted later as NOTIFY_DOWNLOAD_BATCH.
     * Example: with three URLs, one uncached, result becomes false and the id is returned while
     * the batch holds three tasks.
     */
    @Override
    @Nullable
    public String downloadBatch(@NonNull List<String> urls) {
        if (!core.getDispatcher().isOnDispatchThread()) {
            throw new IllegalStateException("This method must be called from the dispatcher thread.");
        }

        if (urls == null || urls.isEmpty()) {
            Logger.debug("NotifyDownloadManagerImpl", "Urls is empty");
            return null;
        }

        String batchId = UUID.randomUUID().toString();
        // Regenerates until the id is unused, so two live batches never share an id.
        while (batches.containsKey(batchId)) {
            batchId = UUID.randomUUID().toString();
            Logger.debug("NotifyDownloadManagerImpl", "Found duplicate uuid %s, generate new: %s", batchId);
        }

        Logger.debug("NotifyDownloadManagerImpl", "Start downloading task %s for urls %s", batchId, Arrays.toString(urls.toArray()));
        boolean result = true;
        Iterator<String> iterator = urls.iterator();
        while (iterator.hasNext()) {
            String url = iterator.next();
            // Empty URLs are skipped and leave result unchanged, so a list of only empty strings
            // returns null.
            if (TextUtils.isEmpty(url)) {
                Logger.debug("NotifyDownloadManagerImpl", "Url for %s empty", batchId);
                continue;
            }

            ImageDownloadTask task = downloads.get(url);
            if (task == null) {
                task = createDownload(url);
            }
            // The list is created at the first non-empty URL, so a batch with no usable URL never
            // gets an entry.
            List<ImageDownloadTask> batch = batches.get(batchId);
            if (batch == null) {
                batch = new ArrayList<>(4);
                batches.put(batchId, batch);
            }

            // The task and its listener are registered before start, so any listener call made
            // during start already finds the task in its batch.
            batch.add(task);
            BatchCompletionCallback callback = new BatchCompletionCallback(this, batchId, task);
            task.listeners.add(callback);

            Bitmap bitmap;
            try {
                bitmap = task.start(this.requestFactory, (RequestSender) this.requestSender.get(), this.core);
            } catch (Exception e) {
                ErrorLogger.logError("NotifyDownloadManagerImpl", e, "Failed init download %s for %s", url, batchId);
                result = false;
                continue;
            }
            // A null from start also makes the method return the batch id.
            result &= bitmap != null;
        }

        return result ? null : batchId;
    }

    /**
     * Builds a task that shares the static memory cache and the lazy disk cache, then records it
     * under url, replacing any existing entry. Every caller checks downloads first, which keeps
     * one task per URL.
     */
    public final ImageDownloadTask createDownload(String url) {
        if (bitmapCache == null) {
            bitmapCache = new BitmapLruCache();
        }
        ImageDownloadTask task = new ImageDownloadTask(url, bitmapCache, this.diskCache);
        downloads.put(url, task);

        // Added before any caller listener, so it comes first in task.listeners.
        UrlRemovalCallback callback = new UrlRemovalCallback(this, url);
        task.listeners.add(callback);
        return task;
    }
}
