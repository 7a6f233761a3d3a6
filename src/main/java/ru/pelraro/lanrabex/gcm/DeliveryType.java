package ru.pelraro.lanrabex.gcm;

import lanrabex.json.JsonName;

/**
 * How delivery is signalled: as an event or as a callback.
 */
public enum DeliveryType {

    @JsonName("event")
    EVENT,

    @JsonName("callback")
    CALLBACK
}
