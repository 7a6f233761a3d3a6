package ru.pelraro.lanrabex.logic.state;

/**
 * States of a message logic. The name is stored with the logic data and reported as the value of
 * NotifyMessageStateChanged.
 */
public enum NotifyLogicStateEnum {
    /**
     * Renaming a constant breaks stored logic data that still holds the old name.
     */
    INITIAL,
    PRE_SHOW,
    WAITING_FOR_CONTENT,
    WAITING_FOR_CONTENT_AND_EVENT,
    NOTIFIED,
    LANDED,
    COMPLETED
}
