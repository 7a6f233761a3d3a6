package lanrabex.api;

import android.content.Context;

import dagger.Lazy;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import lanrabex.common.CacheEditor;
import lanrabex.common.DiskCache;
import lanrabex.component.CoreState;
import lanrabex.json.JsonParser;
import lanrabex.request.ActionPayload;

import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Downloads the content at an absolute url into the disk cache, under the url; the response reads
 * it back from there.
 */
public final class ContentApiRequest extends ConstantRequestBase {

    public final Lazy contentStore;

    public ContentApiRequest(Context context,
                             NetworkManager networkManager,
                             CoreState coreState,
                             Lazy contentStore,
                             String url,
                             String tag) {
        super(context, networkManager, coreState, new ConstantRequestData(url, tag));
        this.contentStore = contentStore;
    }

    /**
     * Rebuilds a request from a payload saved by getSerializedData.
     */
    public ContentApiRequest(Context context,
                             NetworkManager networkManager,
                             CoreState coreState,
                             Lazy contentStore,
                             ActionPayload payload) {
        // The payload holds the ConstantRequestData as JSON, so the rebuilt request has the same
        // url and tag as the one that was saved.
        super(context, networkManager, coreState, JsonParser.fromJson(payload.json, ConstantRequestData.class));
        this.contentStore = contentStore;
    }

    @Override
    public final String getApiNameForStatistics() {
        return "content";
    }

    /**
     * The content is not JSON: execute() keeps it in the cache instead.
     */
    @Override
    public final ResponseBase parseJsonAnswer(String answer) {
        throw new UnsupportedOperationException("Content answers are not parsed");
    }

    @Override
    public final ResponseBase execute() throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        // The body is fetched in full before a cache entry is opened, so a network error leaves
        // the cache untouched.
        final byte[] content = send();
        // The request url is the cache key, so a later download of the same url replaces the
        // entry.
        final CacheEditor editor = ((DiskCache) contentStore.get()).put(getRequestUrl());
        if (editor == null) {
            throw new IOException("Failed to open cache entry for " + getRequestUrl());
        }
        final InputStream stream;
        // A write or commit error aborts the entry before the error is rethrown, so no
        // half-written content stays behind.
        try {
            editor.getStream().write(content);
            stream = editor.commit();
        } catch (IOException e) {
            editor.abort();
            throw e;
        }
        final ContentApiResponse response = new ContentApiResponse();
        response.setContent(stream);
        response.request = this;
        return response;
    }
}
