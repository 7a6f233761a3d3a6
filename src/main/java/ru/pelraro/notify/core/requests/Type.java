package ru.pelraro.notify.core.requests;

/**
 * The kinds of request that can be kept and built again from an {@link ActionDescriptor}.
 */
public enum Type {
    /**
     * Inserting a constant shifts the ordinal of every constant after it.
     */
    INSTANCE,
    EVENTS,
    CONTENT,
    CALLBACK,
    NOTIFY_PUSH_STATUS,
    NOTIFY_INAPP_UPDATE,
    NOTIFY_BANNER_UPDATE,
    NOTIFY_USER_PROPERTY
}
