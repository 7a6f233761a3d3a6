/*
 * User-properties response that counts as valid only when the status is ACCEPTED, not OK.
 */
package ru.pelraro.lanrabex.requests.response;

import lanrabex.api.NotifyUserPropertiesRequest;

public class NotifyUserPropertiesResponse extends NotifyApiResponseBase<NotifyUserPropertiesRequest> {

    @Override
    public final boolean isValid() {
        return getStatus() == ResponseStatus.ACCEPTED;
    }

}
