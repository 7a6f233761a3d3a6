/*
 * Sends a list of user properties as a JSON POST body and parses the reply into
 * NotifyUserPropertiesResponse. getPostData reads the application id and secret from AppConfig,
 * the user id from NotifyApiSettings and the instance id from the request context. It stamps the
 * same instance id and user id onto every property. Both the method name and the statistics name
 * are "properties".
 */
package lanrabex.api;

import android.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.events.AppConfig;
import lanrabex.json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.lanrabex.requests.NotifyUserPropertiesRequestData;
import ru.pelraro.lanrabex.requests.response.NotifyUserPropertiesResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ErrorKind;

public final class NotifyUserPropertiesRequest extends ApiRequestBase {
    public final NotifyApiSettings apiSettings;
    public final AppConfig appSettings;

    @Override
    public final String getMethodName() {
        return "properties";
    }

    @Override
    public final String getApiNameForStatistics() {
        return "properties";
    }

    @Override
    public final byte[] getPostData() throws ClientException {
        final List<UserProperty> userProperties = ((NotifyUserPropertiesRequestData) requestData).getProperties();
        // An empty list is rejected with ClientException before any settings are read.
        if (userProperties.isEmpty()) {
            throw new ClientException("no properties provided", ErrorKind.DEFAULT);
        }
        // ensureLoaded runs before any AppConfig field is read in this method.
        appSettings.ensureLoaded();
        final String applicationSecret = appSettings.applicationSecret;
        // A null pair means there is no user id, and the user_id key is then left out of every
        // property.
        final Pair<String, Long> userId = apiSettings.getUserId();
        JSONObject jsonRequestBody = new JSONObject();
        final String APPLICATION_ID = "application_id";
        final String INSTANCE_ID = "instance_id";
        final String USER_ID = "user_id";
        final String NAME = "name";
        final String VALUE = "value";
        final String VALUE_MAP = "value_map";
        final String SECRET = "secret";
        final String PROPERTIES = "properties";
        try {
            appSettings.ensureLoaded();
            jsonRequestBody.put(APPLICATION_ID, appSettings.applicationId);
            jsonRequestBody.put(SECRET, applicationSecret);
            JSONArray jsonProperties = new JSONArray();
            // The array is attached before it is filled. org.json keeps the reference, so
            // properties added below still appear in the serialized body.
            jsonRequestBody.put(PROPERTIES, jsonProperties);
            for (UserProperty property : userProperties) {
                final JSONObject jsonProperty = new JSONObject();
                // Each property becomes an object such as
                // {"instance_id":id,"user_id":u,"name":key,"value":v,"value_map":[{"name":k,"value":x}]}.
                jsonProperty.put(INSTANCE_ID, requestContext.getId());
                if (userId != null) {
                    jsonProperty.put(USER_ID, userId.first);
                }
                jsonProperty.put(NAME, property.getKey());
                jsonProperty.put(VALUE, property.getValue());
                final Map<String, String> valueMap = property.getValueMap();
                // value_map is written only for a non-empty map. A map entry with a null value is
                // written with its name alone.
                if (valueMap != null && !valueMap.isEmpty()) {
                    final JSONArray jsonValueMap = new JSONArray();
                    for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                        final JSONObject jsonListItem = new JSONObject();
                        jsonListItem.put(NAME, entry.getKey());
                        if (entry.getValue() != null) {
                            jsonListItem.put(VALUE, entry.getValue());
                        }
                        jsonValueMap.put(jsonListItem);
                    }
                    jsonProperty.put(VALUE_MAP, jsonValueMap);
                }
                jsonProperties.put(jsonProperty);
            }
        } catch (JSONException e) {
            // JSON failures surface as a ClientException wrapping an IOException.
            throw new ClientException(new IOException(e));
        }
        // The body is sent as the UTF-8 bytes of the JSON text.
        return jsonRequestBody.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public final ResponseBase parseJsonAnswer(String jsonString) {
        // The response JSON is mapped directly onto NotifyUserPropertiesResponse.
        return JsonParser.fromJson(jsonString, NotifyUserPropertiesResponse.class);
    }

    public NotifyUserPropertiesRequest(ApplicationEnvironment context,
                                       NetworkManager networkManager,
                                       CoreState coreState,
                                       NotifyApiSettings apiSettings,
                                       AppConfig appSettings,
                                       NotifyUserPropertiesRequestData requestData) {
        // apiSettings and appSettings are kept because getPostData reads them when the body is
        // built, not at construction.
        super(context, networkManager, coreState, requestData);
        this.apiSettings = apiSettings;
        this.appSettings = appSettings;
    }
}
