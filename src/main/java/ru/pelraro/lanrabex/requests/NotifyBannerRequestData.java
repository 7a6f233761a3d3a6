/*
 * Signature request data for banner fetching; it differs from its parent only by a fixed id.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class NotifyBannerRequestData extends NotifySignatureRequestData {

    /**
     * Leaves every field null, for code that builds objects without arguments.
     */
    public NotifyBannerRequestData() {
        super(null, null, null, null);
    }

    public NotifyBannerRequestData(@NonNull String instanceSecret,
                                   @Nullable String lastUserId,
                                   @Nullable String applicationId,
                                   @Nullable List<RequestTimestamp> currentItems) {
        super(instanceSecret, lastUserId, applicationId, currentItems);
    }

    @Override
    public final String getId() {
        // The id ignores all fields, so every banner fetch shares "banner_fetch".
        return "banner_fetch";
    }
}
