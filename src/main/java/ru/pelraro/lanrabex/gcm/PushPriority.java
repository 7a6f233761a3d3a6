package ru.pelraro.lanrabex.gcm;

import lanrabex.json.JsonName;

/**
 * Push priority levels; the JSON names are given by JsonName.
 */
public enum PushPriority {

    @JsonName("default")
    DEFAULT,

    @JsonName("high")
    HIGH,

    @JsonName("low")
    LOW
}
