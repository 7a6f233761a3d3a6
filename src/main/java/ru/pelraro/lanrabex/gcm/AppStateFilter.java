package ru.pelraro.lanrabex.gcm;

import com.google.gson.annotations.SerializedName;

/**
 * Application state filter; the JSON names are given by SerializedName.
 */
public enum AppStateFilter {

    @SerializedName("any")
    ANY,

    @SerializedName("background")
    BACKGROUND,

    @SerializedName("foreground")
    FOREGROUND
}
