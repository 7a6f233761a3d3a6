/*
 * Reports a push status for this instance by posting JSON to instance/<id>/pushstatus, building
 * the body once and caching it in postData. The request data holds an id, a status and a
 * timestamp, either given directly or restored from an ActionPayload. getPostData sends the id
 * under metadata, nested as an object when it parses as JSON and as a plain string otherwise.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import lanrabex.request.ActionPayload;
import lanrabex.api.ApiRequestBase;
import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.json.JsonParser;
import lanrabex.permission.Logger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.requests.response.NotifyPushStatusApiResponse;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ErrorKind;

public final class PushStatusRequest extends ApiRequestBase {

    /**
     * Null until the first successful build; later calls return the same bytes.
     */
    public byte[] postData;

    public PushStatusRequest(final ApplicationEnvironment applicationEnvironment,
                             final NetworkManager networkManager,
                             final CoreState coreState,
                             final String id,
                             final String status,
                             final long timestamp) {
        // The arguments are stored unchanged in NotifyPushStatusData, which getPostData casts
        // back.
        super(applicationEnvironment, networkManager, coreState, new NotifyPushStatusData(
                id, status, timestamp));
    }

    public PushStatusRequest(final ApplicationEnvironment applicationEnvironment,
                             final NetworkManager networkManager,
                             final CoreState coreState,
                             final ActionPayload payload) {
        super(applicationEnvironment, networkManager, coreState, JsonParser.fromJson(payload.json, NotifyPushStatusData.class));
    }

    @Override
    public final String getMethodName() {
        // For example, instance/abc/pushstatus when the instance id is abc.
        return String.format("%s/%s/%s", "instance", requestContext.getId(), "pushstatus");
    }

    @Override
    public final String getApiNameForStatistics() {
        return "pushstatus";
    }

    @SneakyThrows
    @Override
    public final byte[] getPostData() {
        if (postData == null) {
            JSONObject object = new JSONObject();
            try {
                String metaParam = "metadata";
                NotifyPushStatusData requestData =
                        (NotifyPushStatusData) this.requestData;
                // The id field is what is sent as metadata. A null or empty id raises
                // IllegalArgumentException, which neither catch clause below handles, so it is not
                // wrapped in ClientException.
                String data = requestData.id;
                if (TextUtils.isEmpty(data)) {
                    Logger.warn("PushStatusApiRequest", String.format(Locale.US, "Argument %s can't be null or empty", metaParam));
                    throw new IllegalArgumentException("Argument can't be null or empty");
                }

                try {
                    // A JSON object string such as {"k":1} is nested as an object, while plain
                    // text such as abc fails to parse.
                    object.put(metaParam, new JSONObject(data));
                } catch (JSONException exception) {
                    // metadata is not a JSON object, send it as a plain string
                    Logger.error("PushStatusApiRequest", exception, "failed to put meta param %s as json", data);
                    object.put(metaParam, data);
                }
                // ts carries the long timestamp as given to the constructor or restored from the
                // payload.
                object.put("ts", requestData.timestamp);
                object.put("status", requestData.status);
                // Passing the charset by name forces handling of the checked
                // UnsupportedEncodingException, which is caught below.
                postData = object.toString().getBytes("UTF-8");
            } catch (JSONException exception) {
                throw new ClientException(exception);
            } catch (UnsupportedEncodingException exception) {
                throw new ClientException(exception.toString(), ErrorKind.DEFAULT);
            }
        }
        return postData;
    }

    @Override
    public final ResponseBase parseJsonAnswer(final String jsonString) {
        // The response is parsed into NotifyPushStatusApiResponse.
        return JsonParser.fromJson(jsonString, NotifyPushStatusApiResponse.class);
    }
}
