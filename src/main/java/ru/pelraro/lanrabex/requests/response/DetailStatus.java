/*
 * Enumerates the detail codes a server response can carry alongside its status; Gson maps each
 * JSON string through SerializedName, and every listed string equals the constant's own name.
 */
package ru.pelraro.lanrabex.requests.response;

import com.google.gson.annotations.SerializedName;

public enum DetailStatus {

    @SerializedName("INCORRECT_SIGNATURE") INCORRECT_SIGNATURE,
    @SerializedName("UNDEFINED_PLATFORM") UNDEFINED_PLATFORM,
    @SerializedName("UNDEFINED_APPLICATION") UNDEFINED_APPLICATION,
    @SerializedName("REQUEST_ERROR") REQUEST_ERROR,
    @SerializedName("NOT_ALLOWED_IP") NOT_ALLOWED_IP,
    @SerializedName("NOT_ENOUGH_DATA") NOT_ENOUGH_DATA,
    @SerializedName("UNDEFINED_MESSAGE_ID") UNDEFINED_MESSAGE_ID,
    @SerializedName("UNSUPPORTED_CAMPAIGN_MESSAGE") UNSUPPORTED_CAMPAIGN_MESSAGE,
    @SerializedName("CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED") CAMPAIGN_MESSAGE_IS_NOT_LAUNCHED,
    @SerializedName("NO_VALUE_FOR_PATTERN") NO_VALUE_FOR_PATTERN,
    @SerializedName("UNDEFINED_INSTANCE_ID") UNDEFINED_INSTANCE_ID,
    @SerializedName("NO_PUSH_TOKEN") NO_PUSH_TOKEN,
    @SerializedName("UNDEFINED_EMAIL") UNDEFINED_EMAIL,
    @SerializedName("UNDEFINED_PHONE") UNDEFINED_PHONE,
    @SerializedName("INVALID_TMPL_DATA") INVALID_TMPL_DATA,

    /**
     * UNKNOWN has no annotation; NotifyApiResponseBase.getDetailStatus returns it whenever the
     * parsed field is null, so callers never get null from that getter.
     */
    UNKNOWN

}
