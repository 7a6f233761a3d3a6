package ru.pelraro.lanrabex.gcm;

import lanrabex.json.JsonName;

/**
 * Landing action types; each JSON name is the lowercase form, with open_main for OPEN_MAIN.
 */
public enum LandingType {

    @JsonName("activity")
    ACTIVITY,

    @JsonName("webview")
    WEBVIEW,

    @JsonName("deeplink")
    DEEPLINK,

    @JsonName("weblink")
    WEBLINK,

    @JsonName("share")
    SHARE,

    @JsonName("dismiss")
    DISMISS,

    @JsonName("open_main")
    OPEN_MAIN
}
