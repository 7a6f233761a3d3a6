/*
 * Gson maps push message type strings, for example "fetch_content" and "inapp", to these five
 * constants.
 */
package ru.pelraro.lanrabex.gcm;

import com.google.gson.annotations.SerializedName;

public enum MessageType {

    @SerializedName("ping")
    PING,

    @SerializedName("notification")
    NOTIFICATION,

    @SerializedName("fetch_content")
    FETCH_CONTENT,

    @SerializedName("inapp")
    INAPP,

    @SerializedName("banner")
    BANNER
}
