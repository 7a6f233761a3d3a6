/*
 * Base for API requests that carry a RequestData payload and are posted as gzipped JSON to the
 * host taken from the shared core state's API config. Subclasses supply getMethodName, which
 * getApiPath prefixes with "api/". The static put helpers fill a JSONObject, either skipping a
 * null value or rejecting it. The store variants first look the same key up in a KeyValueStore by
 * the requested type, then fall back to a default value.
 */
package lanrabex.api;

import java.util.Locale;

import lanrabex.request.ActionPayload;
import lanrabex.request.RequestData;
import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.data.InstanceData;
import lanrabex.data.KeyValueStore;
import lanrabex.permission.Logger;
import lanrabex.json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;

public abstract class ApiRequestBase extends RequestBase {
    public final RequestData requestData;
    public final InstanceData requestContext;

    public ApiRequestBase(ApplicationEnvironment applicationEnvironment,
                   NetworkManager networkManager,
                   CoreState notifyCoreState,
                   RequestData data) {
        super(applicationEnvironment.getContext(), networkManager, notifyCoreState);
        // The cast requires the environment passed in to also be an InstanceData, or construction
        // fails with a ClassCastException.
        this.requestContext = (InstanceData)applicationEnvironment;
        this.requestData = data;
    }

    public static void putIfPresent(JSONObject json, String key, Object value) throws JSONException {
        if (value == null) {
            return;
        }
        json.put(key, value);
    }

    /**
     * The stored value is read under the same key as the JSON field, with the getter chosen by
     * valueType. Only String, Long and Integer are looked up; any other type, or a missing stored
     * value, falls through to defaultValue, which is itself skipped when null.
     */
    public static void putIfPresentFromStore(JSONObject json, String key, Object defaultValue, Class valueType, KeyValueStore preferenceStore) throws JSONException {
        Object value;
        if (valueType == String.class) {
            value = preferenceStore.getValue(key);
            if (value != null) {
                putIfPresent(json, key, value);
                return;
            }
        } else if (valueType == Long.class) {
            value = preferenceStore.getLongValue(key, null);
            if (value != null) {
                putIfPresent(json, key, value);
                return;
            }
        } else if (valueType == Integer.class) {
            value = preferenceStore.getIntegerValue(key, null);
            if (value != null) {
                putIfPresent(json, key, value);
                return;
            }
        }
        putIfPresent(json, key, defaultValue);
    }

    /**
     * Unlike putIfPresent, a null value is logged with the key name and rejected with
     * IllegalArgumentException, so the JSON cannot be built without this field.
     */
    public static void putRequired(JSONObject json, String key, Object value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        } else {
            Logger.error("NotifyApiRequestBase", String.format(Locale.US, "Argument %s can't be null", key));
            throw new IllegalArgumentException("Argument can't be null");
        }
    }

    /**
     * Same lookup as putIfPresentFromStore, but when neither a stored value nor defaultValue
     * exists, putRequired throws.
     */
    public static void putRequiredFromStore(JSONObject json, String key, Object defaultValue, Class valueType, KeyValueStore preferenceStore) throws JSONException {
        Object value;
        if (valueType == String.class) {
            value = preferenceStore.getValue(key);
            if (value != null) {
                putRequired(json, key, value);
                return;
            }
        } else if (valueType == Long.class) {
            value = preferenceStore.getLongValue(key, null);
            if (value != null) {
                putRequired(json, key, value);
                return;
            }
        } else if (valueType == Integer.class) {
            value = preferenceStore.getIntegerValue(key, null);
            if (value != null) {
                putRequired(json, key, value);
                return;
            }
        }
        putRequired(json, key, defaultValue);
    }

    @Override
    public final String getApiHost() {
        return coreState.apiConfig.getApiHost();
    }

    @Override
    public final String getApiPath() {
        // For a method name such as instance/abc/banner, this yields api/instance/abc/banner.
        return String.format(Locale.US, "%s/%s", "api", getMethodName());
    }

    @Override
    public final RequestData getRequestData() {
        return requestData;
    }

    @Override
    public final ActionPayload getSerializedData() {
        // Constant request data is serialized as an empty JSON string rather than passed through
        // JsonParser.
        if (this.requestData instanceof ConstantRequestData) {
            return new ActionPayload("");
        } else {
            return new ActionPayload(JsonParser.toJson(this.requestData));
        }
    }

    @Override
    public final boolean postGzipData() {
        return true;
    }

    @Override
    public final boolean postJsonData() {
        return true;
    }
}
