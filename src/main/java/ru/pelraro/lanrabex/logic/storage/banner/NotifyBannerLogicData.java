package ru.pelraro.lanrabex.logic.storage.banner;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Logic data of a banner; a banner keeps nothing beyond its message and state.
 */
public final class NotifyBannerLogicData extends NotifyLogicData {

    /**
     * Adds no fields, so stored banner data is just the message and its state.
     */
    public NotifyBannerLogicData(NotifyGcmMessage message) {
        super(message);
    }
}
