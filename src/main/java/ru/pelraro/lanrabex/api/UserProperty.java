/*
 * Immutable key/value pair for a user-defined property, with an optional string map. The valueMap
 * reference is stored without copying, so later changes to the caller's map show through here.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * User-defined property
 */
public class UserProperty {

    @NonNull
    public final String key;
    @NonNull
    public final String value;
    /**
     * Declared as a raw Map while the getter returns Map<String, String>, which makes an unchecked
     * conversion.
     */
    @Nullable
    public final Map valueMap;

    public UserProperty(@NonNull String key, @NonNull String value) {
        // The two-argument form leaves valueMap null.
        this(key, value, null);
    }

    public UserProperty(@NonNull String key, @NonNull String value,
                        @Nullable Map<String, String> valueMap) {
        this.key = key;
        this.value = value;
        this.valueMap = valueMap;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Nullable
    public Map<String, String> getValueMap() {
        return valueMap;
    }
}
