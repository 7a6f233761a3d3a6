package ru.pelraro.lanrabex.gcm;

import lanrabex.json.JsonName;

/**
 * Application state filter; the JSON names are given by JsonName.
 */
public enum AppStateFilter {

    @JsonName("any")
    ANY,

    @JsonName("background")
    BACKGROUND,

    @JsonName("foreground")
    FOREGROUND
}
