package ru.pelraro.lanrabex.logic.storage;

import lanrabex.data.KeyedTimestamp;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Stored part of one message logic: the message and the state it has reached. It is kept under
 * the message's notify id, and a new one starts in INITIAL.
 */
public abstract class NotifyLogicData implements KeyedTimestamp, Gsonable {

    public NotifyGcmMessage message;
    /**
     * A new logic starts in INITIAL; setState is the only method here that changes it.
     */
    public NotifyLogicStateEnum state = NotifyLogicStateEnum.INITIAL;

    public NotifyLogicData(NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public String getKey() {
        // Logics built from the same message share this key, since it is the message's notify id.
        return message.getNotifyId();
    }

    /**
     * The time the message was received.
     */
    @Override
    public long getTimestamp() {
        return message.getTimestamp();
    }

    public NotifyGcmMessage getMessage() {
        return message;
    }

    public NotifyLogicStateEnum getState() {
        return state;
    }

    public void setState(NotifyLogicStateEnum state) {
        this.state = state;
    }
}
