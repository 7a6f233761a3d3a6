/*
 * Builds the request that fetches in-app items for this instance and parses the reply into an
 * in-app response. It is created either from settings and app config or from an ActionPayload
 * holding its serialized data. The JSON body holding the current impressions is encoded once and
 * cached for later calls.
 */
package lanrabex.api;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import lanrabex.request.ActionPayload;
import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.events.AppConfig;
import lanrabex.json.JsonParser;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.NotifyInAppRequestData;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class InAppRequest extends NotifySignatureRequest {
    /**
     * Null until the first getPostData call; after that the same bytes are returned even if the
     * request data changes.
     */
    public byte[] postDataCache;

    public InAppRequest(ApplicationEnvironment applicationEnvironment, NetworkManager networkManager, AppConfig config, CoreState notifyCoreState, NotifyApiSettings settings, List currentImpressions) {
        // A null user id or application id is replaced by an empty string; the user id is the
        // first part of the settings pair.
        super(applicationEnvironment, networkManager, notifyCoreState, new NotifyInAppRequestData(settings.getInstanceSecret(),
                settings.getUserId() == null ? "" : settings.getUserId().first,
                config.getApplicationId() == null ? "" : config.getApplicationId(),
                currentImpressions));
    }

    public InAppRequest(ApplicationEnvironment applicationEnvironment, NetworkManager networkManager, CoreState notifyCoreState, ActionPayload actionPayload) {
        super(applicationEnvironment, networkManager, notifyCoreState, JsonParser.fromJson(actionPayload.json, NotifyInAppRequestData.class));
    }

    @Override
    public final String getApiNameForStatistics() {
        return "inapp";
    }

    @Override
    public final String getMethodName() {
        // For instance id abc this gives instance/abc/inapp, sent under api/instance/abc/inapp.
        return String.format(Locale.US, "%s/%s/%s", "instance", this.requestContext.getId(), "inapp");
    }

    @Override
    public final byte[] getPostData() throws ClientException {
        if (postDataCache == null) {
            NotifyInAppRequestData data = (NotifyInAppRequestData)this.requestData;
            Map<String, Object> json = new TreeMap<>();
            try {
                // The impressions are posted under current_inapps; the banner request uses
                // current_banners for the same role.
                json.put("current_inapps", data.currentItems);
                postDataCache = JsonParser.toJson(json).getBytes(StandardCharsets.UTF_8);
            } catch (JsonParseException e) {
                // The cache stays null on failure, so a later call retries the encoding.
                throw new ClientException(e);
            }
        }
        return postDataCache;
    }

    @Override
    public final ResponseBase parseJsonAnswer(String str) {
        return JsonParser.fromJson(str, NotifyInAppResponse.class);
    }
}
