/*
 * Serializable request data for a list of user properties, whose id is built from every property's
 * key and value in list order.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import lanrabex.request.RequestData;

import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyUserPropertiesRequestData implements Gsonable, RequestData {

    public NotifyUserPropertiesRequestData(@NonNull List<UserProperty> properties) {
        // The list is stored as given, not copied, so later changes to it also change getId.
        this.properties = properties;
    }

    @SuppressWarnings("unused")
    private NotifyUserPropertiesRequestData() {
        // Starts with an empty list rather than null, so getId still works on an object built
        // without arguments.
        this.properties = Collections.emptyList();
    }

    @NonNull
    private List<UserProperty> properties;

    public final List<UserProperty> getProperties() {
        return properties;
    }

    @Override
    public final String getId() {
        // Each property adds "_key_value_", so (k, v) then (a, b) gives
        // "user_properties_k_v__a_b_". The same properties in another order give a different id.
        StringBuilder builder = new StringBuilder("user_properties");
        for (UserProperty userProperty : properties) {
            builder.append("_").append(userProperty.getKey()).append("_").append(userProperty.getValue()).append("_");
        }
        return builder.toString();
    }
}
