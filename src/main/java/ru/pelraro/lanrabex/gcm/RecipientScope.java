/*
 * Gson reads the recipient scope from JSON as "all" or "any".
 */
package ru.pelraro.lanrabex.gcm;

import com.google.gson.annotations.SerializedName;

public enum RecipientScope {

    @SerializedName("all")
    ALL,

    @SerializedName("any")
    ANY
}
