package ru.pelraro.notify.core.api;

/**
 * Defines background mode during which android will not put app process to sleep
 */
public enum BackgroundAwakeMode {

    /**
     * Enum order and names are part of the public API; reordering changes ordinal values.
     */
    DEFAULT,

    DISABLED

}
