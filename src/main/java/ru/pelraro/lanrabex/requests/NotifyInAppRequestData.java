/*
 * Signature request data for in-app fetching; it differs from its parent only by a fixed id.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class NotifyInAppRequestData extends NotifySignatureRequestData {

    /**
     * Leaves every field null, for code that builds objects without arguments.
     */
    public NotifyInAppRequestData() {
        super(null, null, null, null);
    }

    public NotifyInAppRequestData(@NonNull String instanceSecret,
                                  @Nullable String lastUserId,
                                  @Nullable String applicationId,
                                  @Nullable List<RequestTimestamp> currentItems) {
        super(instanceSecret, lastUserId, applicationId, currentItems);
    }

    @Override
    public final String getId() {
        // The id ignores all fields, so every in-app fetch shares "inapp_fetch".
        return "inapp_fetch";
    }
}
