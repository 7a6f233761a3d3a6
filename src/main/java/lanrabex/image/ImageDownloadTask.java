/*
 * Loads one image per url for a list of callbacks, trying an in-memory LRU cache, then a disk
 * cache, then a content request over the network. start runs the cache lookups synchronously; on a
 * miss it sends a request and returns null. The dispatcher later passes messages to handleMessage,
 * which picks out those about this url and hands the response to handleResponse. Results reach
 * listeners through deliver, which clears the loading flag and passes the bitmap or null to every
 * listener. Decoded bitmaps are put into the memory cache for later calls.
 */
package lanrabex.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import dagger.Lazy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import lanrabex.api.ApiRequestFactory;
import lanrabex.api.ContentApiRequest;
import lanrabex.common.CacheReader;
import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.context.RequestSender;
import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public final class ImageDownloadTask {
	@NonNull
	public final ArrayList<BitmapCallback> listeners = new ArrayList<>();
	@NonNull
	public final String url;
	@NonNull
	public final LruCache<String, Bitmap> bitmapCache;

	@NonNull
	public final Lazy<CacheReader> diskCache;
	/**
	 * Set by start and cleared only by deliver; while it is set, further start calls return null
	 * without touching the caches or sending another request.
	 */
	public boolean loading;

	public ImageDownloadTask(
		@NonNull String url,
		@NonNull BitmapLruCache bitmapCache,
		@NonNull Lazy<CacheReader> diskCache
	) {
		this.url = url;
		this.bitmapCache = bitmapCache;
		this.diskCache = diskCache;
	}

	@Nullable
	public final Bitmap start(
		@NonNull final ApiRequestFactory requestFactory,
		@NonNull final RequestSender requestSender,
		@NonNull final NotifyCore core
	) {
		// The fields are read and written without locks, so start refuses to run off the
		// dispatcher thread.
		if (!core.getDispatcher().isOnDispatchThread()) {
			throw new IllegalStateException("This method must be called from the dispatcher thread.");
		} else if (loading) {
			return null;
		} else {
			loading = true;
			// Listeners receive null before the exception, and deliver has already cleared
			// loading, so a later call can retry.
			if (TextUtils.isEmpty(url)) {
				handleResponse(null);
				throw new IllegalArgumentException("Content url empty");
			} else {
				Bitmap bitmap = bitmapCache.get(url);
				if (bitmap != null) {
					deliver(bitmap);
					return bitmap;
				} else {
					// A decode failure is logged and falls through to the network request below;
					// the stream is closed on either outcome.
					InputStream cacheInputStream = diskCache.get().get(url);
					if (cacheInputStream != null) {
						try {
							bitmap = decode(cacheInputStream);
							deliver(bitmap);
							return bitmap;
						} catch (IOException e) {
							Logger.error("NotifyImageDownloadTask", e, "Failed convert stream to bitmap for %s", url);
						} finally {
							try {
								cacheInputStream.close();
							} catch (IOException e) {}
						}
					}

					ContentApiRequest contentRequest = requestFactory.contentApiRequest(url, "NotifyImageDownloadTask");
					// Nothing is delivered here: the bitmap arrives later through handleMessage,
					// and loading stays true until then.
					requestSender.execute(contentRequest, 0);
					return null;
				}
			}
		}
	}

	/**
	 * Returns true only when the message concerns a content request for this url, so the caller
	 * can tell that this task consumed it; other request types or urls give false.
	 */
	public final boolean handleMessage(@NonNull MessageType type, @Nullable Message message) {
		switch (type) {
			case SERVER_ACTION_FAILURE:
				// A failure carries the request at payload index 0, while removals and results use
				// the single payload.
				RequestBase failTimeoutRequest = (RequestBase) MessageFactory.getPayload(message, 0);
				if (failTimeoutRequest instanceof ContentApiRequest && failTimeoutRequest.getRequestUrl().equals(this.url)) {
					Logger.debug("NotifyImageDownloadTask", "Failed download %s", this.url);
					this.handleResponse(null);
					return true;
				}
				return false;
			case SERVER_ACTION_REMOVED:
				RequestBase removedRequest = (RequestBase) MessageFactory.getPayload(message);
				if (removedRequest instanceof ContentApiRequest && removedRequest.getRequestUrl().equals(this.url)) {
					Logger.debug("NotifyImageDownloadTask", "Failed download %s", this.url);
					this.handleResponse(null);
					return true;
				}
				return false;
			case SERVER_ACTION_RESULT:
				ResponseBase response = (ResponseBase) MessageFactory.getPayload(message);
				// The request inside a ContentApiResponse is cast to ContentApiRequest before its
				// url is compared.
				if (response instanceof ContentApiResponse && ((ContentApiRequest) ((ContentApiResponse) response).request).getRequestUrl().equals(this.url)) {
					Logger.debug("NotifyImageDownloadTask", "Success download %s", this.url);
					this.handleResponse((ContentApiResponse) response);
					return true;
				}
		}
		return false;
	}

	/**
	 * Equality and hashCode use only the url, so two tasks for the same url are equal in
	 * hash-based collections.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o != null && this.getClass() == o.getClass()) {
			ImageDownloadTask other = (ImageDownloadTask) o;
			return this.url.equals(other.url);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return this.url.hashCode();
	}

	/**
	 * A null response, a response without content and a decode error all deliver null; after a
	 * decode error the method returns early, while the finally block still closes the stream.
	 */
	public final void handleResponse(@Nullable ContentApiResponse response) {
		if (response == null) {
			deliver(null);
		} else {
			InputStream stream = response.getContent();
			if (stream == null) {
				Logger.debug("NotifyImageDownloadTask", "Not found stream for resource: %s", this.url);
				deliver(null);
			} else {
				Bitmap bitmap;
				try {
					bitmap = decode(stream);
				} catch (IOException e) {
					Logger.error("NotifyImageDownloadTask", e, "Error when decode bitmap from stream. For url: %s", this.url);
					deliver(null);
					return;
				} finally {
					try {
						stream.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}

				}
				deliver(bitmap);
			}
		}
	}

	/**
	 * loading is cleared before the callbacks run, and listeners stay registered, so each later
	 * deliver notifies them again.
	 */
	public final void deliver(@Nullable Bitmap image) {
		this.loading = false;
		Iterator<BitmapCallback> iterator = this.listeners.iterator();

		while(iterator.hasNext()) {
			BitmapCallback callback = iterator.next();
			callback.onReady(image);
		}

	}

	@NonNull
	public final Bitmap decode(@NonNull InputStream inputStream) throws IOException {
		Logger.debug("NotifyImageDownloadTask", "Decode from stream: %s for url: %s", inputStream, this.url);
		// An exhausted stream is rewound, or reopened from the cache when it is a file; a reopened
		// stream is closed here once it is decoded.
		InputStream reopened = null;
		if (inputStream.available() == 0) {
			if (inputStream.markSupported()) {
				inputStream.reset();
			} else if (inputStream instanceof FileInputStream) {
				inputStream.close();
				// If the cache no longer holds the url, reopened is null and decodeStream yields
				// no bitmap, which ends in the IOException below.
				inputStream = reopened = this.diskCache.get().get(this.url);
			}
		}

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (reopened != null) {
			reopened.close();
		}
		if (bitmap != null) {
			this.bitmapCache.put(this.url, bitmap);
			// The logged size is in KiB by integer division: a 1,048,576-byte bitmap logs 1024.
			Logger.debug("NotifyImageDownloadTask", "Put bitmap to bitmapCache url %s with size %s", this.url, bitmap.getByteCount() / 1024);
			return bitmap;
		} else {
			// A null decode result becomes an IOException, so callers handle unreadable image data
			// the same way as a read error.
			throw new IOException("Can't decode an image from url: " + this.url);
		}
	}
}
