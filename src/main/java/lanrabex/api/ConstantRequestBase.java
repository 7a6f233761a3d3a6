/*
 * Base for requests whose target is a fixed address held in ConstantRequestData rather than a host
 * plus path. The same string serves as both the method name and the full request URL, and the API
 * host is null. Requests are sent as GET, and the data is serialized through JsonParser into an
 * ActionPayload.
 */
package lanrabex.api;

import android.content.Context;

import lanrabex.request.ActionPayload;
import lanrabex.request.RequestData;
import lanrabex.component.CoreState;
import lanrabex.json.JsonParser;
import lanrabex.permission.HttpMethod;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.RequestBase;

public abstract class ConstantRequestBase extends RequestBase {
    public final ConstantRequestData requestData;

    public ConstantRequestBase(Context context,
                                  NetworkManager networkManager,
                                  CoreState notifyCoreState,
                                  ConstantRequestData data) {
        super(context, networkManager, notifyCoreState);
        this.requestData = data;
    }

    @Override
    public final String getApiHost() {
        // The host is null here; the whole address comes from getRequestUrl instead.
        return null;
    }

    @Override
    public final String getMethodName() {
        return requestData.getData();
    }

    /**
     * The constant address is fetched; these requests have no body.
     */
    @Override
    public final HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public final RequestData getRequestData() {
        return requestData;
    }

    @Override
    public final String getRequestUrl() {
        return requestData.getData();
    }

    @Override
    public final ActionPayload getSerializedData() {
        return new ActionPayload(JsonParser.toJson(requestData));
    }
}
