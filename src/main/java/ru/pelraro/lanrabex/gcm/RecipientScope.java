package ru.pelraro.lanrabex.gcm;

import lanrabex.json.JsonName;

/**
 * Recipient scope values that map to the all and any JSON names.
 */
public enum RecipientScope {

    @JsonName("all")
    ALL,

    @JsonName("any")
    ANY
}
