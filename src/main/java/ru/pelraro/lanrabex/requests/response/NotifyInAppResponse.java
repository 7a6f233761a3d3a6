/*
 * Carries in-app messages for an InAppRequest alongside the shared status fields; getInappMessages
 * returns the stored list itself, which may be null.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.api.InAppRequest;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

public class NotifyInAppResponse extends NotifyApiResponseBase<InAppRequest> {

    @Nullable
    private List<NotifyGcmMessage> inapp_messages;

    public final List<NotifyGcmMessage> getInappMessages() {
        return inapp_messages;
    }

}
