/*
 * Serializable data for an instance request: a referrer with its install time, a push token, a
 * user id with its login time, and an instance secret. getId joins all six values into one string,
 * so requests with equal fields share an id.
 */
package ru.pelraro.lanrabex.requests;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.Locale;

import lanrabex.request.RequestData;

import ru.pelraro.notify.core.utils.Gsonable;

class InstanceRequestData implements Gsonable, RequestData {

    /**
     * Each pair is split into its two fields, and a null pair leaves both fields null.
     */
    public InstanceRequestData(@Nullable Pair<String, Long> referrerInfo,
                               @Nullable Pair<String, Long> userInfo,
                               @Nullable String pushToken,
                               @Nullable String instanceSecret) {
        if (referrerInfo == null) {
            referrer = null;
            installTimestamp = null;
        } else {
            referrer = referrerInfo.first;
            installTimestamp = referrerInfo.second;
        }

        this.pushToken = pushToken;
        if (userInfo == null) {
            lastUserId = null;
            lastUserLoginTimestamp = null;
        } else {
            lastUserId = userInfo.first;
            lastUserLoginTimestamp = userInfo.second;
        }
        this.instanceSecret = instanceSecret;
    }

    @SuppressWarnings("unused")
    private InstanceRequestData() {
        referrer = null;
        pushToken = null;
        installTimestamp = null;
        lastUserId = null;
        lastUserLoginTimestamp = null;
        instanceSecret = null;
    }

    final String referrer;
    final String pushToken;
    final Long installTimestamp;
    final String lastUserId;
    final Long lastUserLoginTimestamp;
    final String instanceSecret;

    @Override
    public final String getId() {
        // Null fields are formatted as "null". For example, referrer "r" with everything else null
        // gives "instance_r_null_null_null_null_null". Locale.US keeps the format the same on
        // every device.
        return String.format(Locale.US, "instance_%s_%s_%s_%s_%s_%s",
                referrer, pushToken, installTimestamp, lastUserId,
                lastUserLoginTimestamp, instanceSecret);
    }
}
