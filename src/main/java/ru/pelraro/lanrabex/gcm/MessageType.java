package ru.pelraro.lanrabex.gcm;

import lanrabex.json.JsonName;

/**
 * Push message kinds; NotifyGcmHandler switches on these values and throws on any other.
 */
public enum MessageType {

    @JsonName("ping")
    PING,

    @JsonName("notification")
    NOTIFICATION,

    @JsonName("fetch_content")
    FETCH_CONTENT,

    @JsonName("inapp")
    INAPP,

    @JsonName("banner")
    BANNER
}
