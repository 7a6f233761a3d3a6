package ru.pelraro.lanrabex.gcm;

import com.google.gson.annotations.SerializedName;

/**
 * Push priority levels; the JSON names are given by SerializedName.
 */
public enum PushPriority {

    @SerializedName("default")
    DEFAULT,

    @SerializedName("high")
    HIGH,

    @SerializedName("low")
    LOW
}
