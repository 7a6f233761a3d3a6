/*
 * Carries banner messages for a BannerRequest on top of the shared status envelope; the getter
 * returns the stored list as is, possibly null.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.api.BannerRequest;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

public class NotifyBannerResponse extends NotifyApiResponseBase<BannerRequest> {

    @Nullable
    private List<NotifyGcmMessage> banner_messages;

    public final List<NotifyGcmMessage> getBannerMessages() {
        return banner_messages;
    }

}
