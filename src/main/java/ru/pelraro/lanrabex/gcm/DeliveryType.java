/*
 * Gson maps the JSON strings "event" and "callback" to these constants.
 */
package ru.pelraro.lanrabex.gcm;

import com.google.gson.annotations.SerializedName;

public enum DeliveryType {

    @SerializedName("event")
    EVENT,

    @SerializedName("callback")
    CALLBACK
}
