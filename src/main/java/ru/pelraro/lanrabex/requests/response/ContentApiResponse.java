/*
 * Wraps the raw InputStream returned for a ContentApiRequest; the response is valid exactly when a
 * stream has been set, and getContent hands back that same stream.
 */
package ru.pelraro.lanrabex.requests.response;

import java.io.InputStream;

import lanrabex.api.ContentApiRequest;

import ru.pelraro.notify.core.requests.response.ResponseBase;

public class ContentApiResponse extends ResponseBase<ContentApiRequest> {

    private InputStream content;

    public final InputStream getContent() {
        return content;
    }

    public final void setContent(InputStream stream) {
        content = stream;
    }

    @Override
    public final boolean isValid() {
        return content != null;
    }

}
