package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Both calls report through the listener rather than by return value.
 */
public interface UserPropertyApi {

    interface OnResultListener {

        /**
         * Called when the set user-defined properties operation is complete
         */
        void onSuccess();

        /**
         * The set user-defined properties operation is failed
         *
         * @param ex exception for operation failed result
         */
        void onFailed(Throwable ex);
    }

    /**
     * Sets a user-defined property
     *
     * @param property property to set
     * @param listener listener for async operation
     */
    void setUserProperty(@NonNull UserProperty property,
                         @NonNull OnResultListener listener);

    /**
     * Sets a list of user-defined properties
     *
     * @param properties properties to set
     * @param listener   listener for async operation
     */
    void setUserProperty(@NonNull List<UserProperty> properties,
                         @NonNull OnResultListener listener);
}
