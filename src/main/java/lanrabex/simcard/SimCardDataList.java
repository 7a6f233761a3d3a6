/*
 * Holds a list of SimCardInfo entries and derives comma-joined summaries from them: states,
 * operators, country codes, and hashed or twice-hashed IMEI and IMSI values. Each summary is built
 * on first request under double-checked locking on the list itself, then cached in a volatile
 * field. Once cached, later calls return that string even if the list changes afterwards.
 * getByType routes a SimDataType to the matching summary. An empty list yields an empty string
 * without filling the cache, and blank values on a card are skipped, so no empty entries appear
 * between commas.
 */
package lanrabex.simcard;

import android.text.TextUtils;

import java.util.ArrayList;

import lanrabex.permission.AppUtils;

public final class SimCardDataList extends ArrayList<SimCardInfo> {
    /**
     * Cached summaries, null until built. They are volatile so that a value written inside the
     * lock is seen by threads that read it outside the lock.
     */
    public volatile String commonCountryCode;
    public volatile String doubleHashedImeis;
    public volatile String doubleHashedImsis;
    public volatile String hashedImeis;
    public volatile String hashedImsis;
    public volatile String networkOperatorNames;
    public volatile String simCountryCodes;
    public volatile String simOperatorNames;
    public volatile String simOperators;
    public volatile String simStates;

    /**
     * Joins each card's own toString with commas, so two cards A and B give
     * SimCardData{items='[A,B]'}. No card is skipped here, unlike in the summaries.
     */
    @Override
    public final String toString() {
        String items = "";
        for (SimCardInfo info : this) {
            if (!TextUtils.isEmpty(items)) {
                items = items + ",";
            }
            items = items + info.toString();
        }
        return "SimCardData{" +
                "items='[" + items + "]'" +
                '}';
    }

    /**
     * Maps each SimDataType to its cached summary, with HASHED_IMSI built inline using the same
     * pattern as the getters. A null type throws NullPointerException from the switch and never
     * reaches default.
     */
    public final String getByType(SimDataType type) {
        switch (type) {
            case HASHED_IMSI:
                // An empty list returns at once and leaves the cache null, so a summary can still
                // be built after cards are added.
                if (isEmpty()) {
                    return "";
                }
                // Checked once without the lock and again inside it, so only one thread builds the
                // string and the others reuse it.
                if (hashedImsis == null) {
                    synchronized (this) {
                        if (hashedImsis == null) {
                            StringBuilder builder = new StringBuilder();
                            for (SimCardInfo info : this) {
                                if (!TextUtils.isEmpty(info.imsi)) {
                                    // A comma is added only after something was appended, so cards
                                    // without an IMSI leave no gaps: IMSIs a, none, c give
                                    // hash(a),hash(c).
                                    if (!TextUtils.isEmpty(builder)) {
                                        builder.append(",");
                                    }
                                    builder.append(AppUtils.hash(info.imsi));
                                }
                            }
                            // If no card has an IMSI, an empty string is cached; it is non-null,
                            // so it is not rebuilt later.
                            hashedImsis = builder.toString();
                        }
                    }
                }
                return hashedImsis;

            case HASHED_IMEI:
                return getHashedImeis();
            case SIM_STATES:
                return getSimStates();
            case SIM_OPERATORS:
                return getSimOperators();
            case SIM_OPERATOR_NAMES:
                return getSimOperatorNames();
            case DOUBLE_HASHED_IMSI:
                return getDoubleHashedImsis();
            case DOUBLE_HASHED_IMEI:
                return getDoubleHashedImeis();
            case SIM_ISO_COUNTRY_CODES:
                return getSimCountryCodes();
            case COMMON_ISO_COUNTRY_CODE:
                return getCommonCountryCode();
            case NETWORK_OPERATOR_NAMES:
                return getNetworkOperatorNames();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Comma-joins the non-empty simState values: two cards with states x and y give x,y.
     */
    public final String getSimStates() {
        if (isEmpty()) {
            return "";
        }
        if (simStates == null) {
            synchronized (this) {
                if (simStates == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.simState)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(info.simState);
                        }
                    }
                    simStates = builder.toString();
                }
            }
        }
        return simStates;
    }

    /**
     * Same pattern over each card's simOperators; once cached, later additions to the list are not
     * reflected.
     */
    public final String getSimOperators() {
        if (isEmpty()) {
            return "";
        }
        if (simOperators == null) {
            synchronized (this) {
                if (simOperators == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.simOperators)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(info.simOperators);
                        }
                    }
                    simOperators = builder.toString();
                }
            }
        }
        return simOperators;
    }

    /**
     * Same pattern over simOperatorNames, shared across threads through the volatile field.
     */
    public final String getSimOperatorNames() {
        if (isEmpty()) {
            return "";
        }
        if (simOperatorNames == null) {
            synchronized (this) {
                if (simOperatorNames == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.simOperatorNames)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(info.simOperatorNames);
                        }
                    }
                    simOperatorNames = builder.toString();
                }
            }
        }
        return simOperatorNames;
    }

    /**
     * Same pattern over networkOperatorNames, skipping cards where it is null or empty.
     */
    public final String getNetworkOperatorNames() {
        if (isEmpty()) {
            return "";
        }
        if (networkOperatorNames == null) {
            synchronized (this) {
                if (networkOperatorNames == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.networkOperatorNames)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(info.networkOperatorNames);
                        }
                    }
                    networkOperatorNames = builder.toString();
                }
            }
        }
        return networkOperatorNames;
    }

    /**
     * Joins AppUtils.hash of each non-empty IMEI, so only the hashed values enter the cached
     * string.
     */
    public final String getHashedImeis() {
        if (isEmpty()) {
            return "";
        }
        if (hashedImeis == null) {
            synchronized (this) {
                if (hashedImeis == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.imei)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(AppUtils.hash(info.imei));
                        }
                    }
                    hashedImeis = builder.toString();
                }
            }
        }
        return hashedImeis;
    }

    /**
     * Applies AppUtils.hash twice to each non-empty IMSI, giving hash(hash(imsi)) entries in the
     * same card order as the HASHED_IMSI summary.
     */
    public final String getDoubleHashedImsis() {
        if (isEmpty()) {
            return "";
        }
        if (doubleHashedImsis == null) {
            synchronized (this) {
                if (doubleHashedImsis == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.imsi)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(AppUtils.hash(AppUtils.hash(info.imsi)));
                        }
                    }
                    doubleHashedImsis = builder.toString();
                }
            }
        }
        return doubleHashedImsis;
    }

    /**
     * Same double hashing, applied to IMEIs.
     */
    public final String getDoubleHashedImeis() {
        if (isEmpty()) {
            return "";
        }
        if (doubleHashedImeis == null) {
            synchronized (this) {
                if (doubleHashedImeis == null) {
                    StringBuilder builder = new StringBuilder();
                    for (SimCardInfo info : this) {
                        if (!TextUtils.isEmpty(info.imei)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append(",");
                            }
                            builder.append(AppUtils.hash(AppUtils.hash(info.imei)));
                        }
                    }
                    doubleHashedImeis = builder.toString();
                }
            }
        }
        return doubleHashedImeis;
    }

    /**
     * The build runs inside the lock because buildSimCountryCodes writes the field itself instead
     * of returning a value; this way only one thread writes it.
     */
    public final String getSimCountryCodes() {
        if (isEmpty()) {
            return "";
        }
        if (simCountryCodes == null) {
            synchronized (this) {
                if (simCountryCodes == null) {
                    buildSimCountryCodes();
                }
            }
        }
        return simCountryCodes;
    }

    /**
     * Caches the result of buildCommonCountryCode. If the only card has a null simCountryIso, the
     * result is null, so the cache stays empty and the code is recomputed on every call.
     */
    public final String getCommonCountryCode() {
        if (isEmpty()) {
            return "";
        }
        if (commonCountryCode == null) {
            synchronized (this) {
                if (commonCountryCode == null) {
                    commonCountryCode = buildCommonCountryCode();
                }
            }
        }
        return commonCountryCode;
    }

    /**
     * Public and not synchronized; it overwrites simCountryCodes directly, so calling it outside
     * getSimCountryCodes replaces the cached value. Non-empty codes are joined with commas: x,
     * empty, y give x,y.
     */
    public final void buildSimCountryCodes() {
        String simCountryCodes = "";
        for (SimCardInfo info : this) {
            if (!TextUtils.isEmpty(info.simCountryIso)) {
                if (!TextUtils.isEmpty(simCountryCodes)) {
                    simCountryCodes = simCountryCodes + ",";
                }
                simCountryCodes = simCountryCodes + info.simCountryIso;
            }
        }
        this.simCountryCodes = simCountryCodes;
    }

    // Country code shared by all cards, or an empty string when the cards disagree.
    public final String buildCommonCountryCode() {
        if (isEmpty()) {
            return "";
        }
        // With one card, its simCountryIso is returned without the emptiness check, so it may be
        // null or empty.
        if (size() == 1) {
            return get(0).simCountryIso;
        }
        // The comparison ignores case and keeps the first spelling seen: codes ab and AB give ab,
        // while ab and cd return an empty string at once. Cards without a code are ignored.
        String countryCode = null;
        for (SimCardInfo info : this) {
            if (!TextUtils.isEmpty(info.simCountryIso)) {
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = info.simCountryIso;
                } else if (!countryCode.equalsIgnoreCase(info.simCountryIso)) {
                    return "";
                }
            }
        }
        // No card had a code, so countryCode is still null and an empty string is returned
        // instead.
        return countryCode == null ? "" : countryCode;
    }
}
