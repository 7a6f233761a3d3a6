/*
 * Contract that applies a list of user properties and reports the outcome to a result listener.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface UserPropertySetter {
    void setUserProperty(@NonNull List<UserProperty> properties,
                         @NonNull UserPropertyApi.OnResultListener listener);
}
