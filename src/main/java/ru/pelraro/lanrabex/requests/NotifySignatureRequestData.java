/*
 * Shared base for fetch request data, holding the instance secret, last user id, application id
 * and the current items with their timestamps. Subclasses supply getId.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.request.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

public abstract class NotifySignatureRequestData implements Gsonable, RequestData {

    /**
     * All four values are stored as given, nulls included. The list reference is kept rather than
     * copied.
     */
    public NotifySignatureRequestData(@Nullable String instanceSecret,
                                      @Nullable String lastUserId,
                                      @Nullable String applicationId,
                                      @Nullable List<RequestTimestamp> currentItems) {
        this.lastUserId = lastUserId;
        this.applicationId = applicationId;
        this.instanceSecret = instanceSecret;
        this.currentItems = currentItems;
    }

    @SuppressWarnings("unused")
    private NotifySignatureRequestData() {
        // Delegates with all nulls, for code that builds objects without arguments.
        this(null, null, null, null);
    }

    public final String lastUserId;
    public final String applicationId;
    public final String instanceSecret;
    public final List<RequestTimestamp> currentItems;
}
