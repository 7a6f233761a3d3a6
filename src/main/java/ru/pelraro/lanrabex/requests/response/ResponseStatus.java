/*
 * Top-level response statuses read from JSON; ACCEPTED maps from the mixed-case string "Accepted",
 * and UNKNOWN stands in for a missing status.
 */
package ru.pelraro.lanrabex.requests.response;

import com.google.gson.annotations.SerializedName;

public enum ResponseStatus {

    @SerializedName("OK") OK,
    @SerializedName("ERROR") ERROR,
    @SerializedName("RATELIMIT") RATELIMIT,
    @SerializedName("NOT_ENOUGH_DATA") NOT_ENOUGH_DATA,
    @SerializedName("Accepted") ACCEPTED,

    UNKNOWN

}
