package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.request.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Simple {@link RequestData} extension, which also automatically calculate id by given data
 */
public class ConstantRequestData implements Gsonable, RequestData {
    private String data;
    private String tag;

    // lazily built id when a tag is present
    public transient String cachedId;

    // for deserialization
    @SuppressWarnings("unused")
    private ConstantRequestData() {
        data = null;
    }

    public ConstantRequestData(@NonNull String data, @Nullable String tag) {
        this.data = data;
        this.tag = tag;
    }

    /**
     * Without a tag the id is the raw data; with a tag it is data followed by tag, e.g. "abc" and
     * "x" give "abcx".
     */
    @Override
    public final String getId() {
        if (tag == null) {
            return data;
        }

        // The cached id is transient, so after deserialization it is rebuilt on first call.
        if (cachedId == null) {
            cachedId = data + tag;
        }

        return cachedId;
    }

    public final String getData() {
        return data;
    }
}
