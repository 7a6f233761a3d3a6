/*
 * Builds the request that fetches banners for this instance and parses the reply into a banner
 * response. It can be created fresh from settings and app config, or rebuilt from an ActionPayload
 * holding its serialized data. Its body is a JSON object listing the banners currently held, built
 * on the first getPostData call and reused after that.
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
import ru.pelraro.lanrabex.requests.NotifyBannerRequestData;
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public final class BannerRequest extends NotifySignatureRequest {
    /**
     * Holds the encoded body after the first getPostData call; later changes to the request data
     * are not reflected once it is set.
     */
    public byte[] postDataCache;

    public BannerRequest(ApplicationEnvironment applicationEnvironment,
                  NetworkManager networkManager,
                  AppConfig config,
                  CoreState notifyCoreState,
                  NotifyApiSettings settings,
                  List currentImpressions) {
        // A missing user id or application id becomes an empty string, so neither is null in the
        // request data; the user id is the first part of the settings pair.
        super(applicationEnvironment, networkManager, notifyCoreState,
                new NotifyBannerRequestData(settings.getInstanceSecret(),
                        settings.getUserId() == null ? "" : settings.getUserId().first,
                        config.getApplicationId() == null ? "" : config.getApplicationId(),
                        currentImpressions));
    }

    public BannerRequest(ApplicationEnvironment applicationEnvironment,
                         NetworkManager networkManager,
                         CoreState notifyCoreState,
                         ActionPayload actionPayload) {
        super(applicationEnvironment, networkManager, notifyCoreState, JsonParser.fromJson(actionPayload.json, NotifyBannerRequestData.class));
    }

    @Override
    public final String getApiNameForStatistics() {
        return "banner";
    }

    @Override
    public final String getMethodName() {
        // For instance id abc this gives instance/abc/banner, which the base class turns into the
        // path api/instance/abc/banner.
        return String.format(Locale.US, "%s/%s/%s", "instance", this.requestContext.getId(), "banner");
    }

    @Override
    public final byte[] getPostData() throws ClientException {
        if (this.postDataCache == null) {
            NotifyBannerRequestData data = (NotifyBannerRequestData) this.requestData;
            // The TreeMap keeps keys sorted, so the serialized body has a stable key order.
            Map<String, Object> json = new TreeMap<>();
            try {
                json.put("current_banners", data.currentItems);
                this.postDataCache = JsonParser.toJson(json).getBytes(StandardCharsets.UTF_8);
            } catch (JsonParseException e) {
                // A serialization failure is wrapped as a ClientException and leaves the cache
                // null, so the next call builds the body again.
                throw new ClientException(e);
            }
        }
        return this.postDataCache;
    }

    @Override
    public final ResponseBase parseJsonAnswer(String str) {
        return JsonParser.fromJson(str, NotifyBannerResponse.class);
    }
}
