/*
 * Gson maps landing type strings such as "webview", "deeplink" and "open_main" to these constants,
 * and reads an unknown string as null.
 */
package ru.pelraro.lanrabex.gcm;

import com.google.gson.annotations.SerializedName;

public enum LandingType {

    @SerializedName("activity")
    ACTIVITY,

    @SerializedName("webview")
    WEBVIEW,

    @SerializedName("deeplink")
    DEEPLINK,

    @SerializedName("weblink")
    WEBLINK,

    @SerializedName("share")
    SHARE,

    @SerializedName("dismiss")
    DISMISS,

    @SerializedName("open_main")
    OPEN_MAIN
}
