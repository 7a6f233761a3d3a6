/*
 * Base for requests whose URL carries a signature computed from the API path, the method
 * parameters and the instance secret. getMethodParams extends the parent's parameters with
 * user_id. buildRequestUrl signs those parameters, adds application_id, and writes the query with
 * short values first and null or long ones after, ending with the signature. Both methods are
 * final, so subclasses cannot change how signing or parameter order works.
 */
package lanrabex.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.events.RequestSigner;
import lanrabex.context.MethodParams;
import lanrabex.permission.Logger;

import ru.pelraro.lanrabex.requests.NotifySignatureRequestData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.utils.ClientException;

public abstract class NotifySignatureRequest extends ApiRequestBase {

    public NotifySignatureRequest(final ApplicationEnvironment context,
                                  final NetworkManager networkManager,
                                  final CoreState coreState,
                                  final NotifySignatureRequestData requestData) {
        super(context, networkManager, coreState, requestData);
    }

    @Override
    public final String buildRequestUrl() throws ClientException {
        Logger.debug("NotifySignatureRequest", "buildRequestUrlSigned start");

        final MethodParams params = getMethodParams();
        final String signature;
        try {
            // The path is signed with a leading slash, so a path p is signed as "/p". An encoding
            // failure is rethrown as ClientException.
            signature = RequestSigner.buildSignature(String.format("/%s", getApiPath()),
                    params,
                    ((NotifySignatureRequestData) requestData).instanceSecret);
        } catch (UnsupportedEncodingException e) {
            throw new ClientException(e);
        }
        // The signature string has already been computed at this point, so application_id appears
        // in the URL but is not part of what was signed.
        if (!TextUtils.isEmpty(((NotifySignatureRequestData) requestData).applicationId)) {
            params.add("application_id", ((NotifySignatureRequestData) requestData).applicationId);
        }

        final StringBuilder stringBuilder = new StringBuilder(params.baseQuery);
        final Set<Map.Entry<String, String>> longParams = new HashSet<>();

        // parameters with missing or long values are appended last
        final int SAFE_PARAM_LENGTH_LIMIT = 196;

        for (Map.Entry<String, String> param : params.entrySet()) {
            // A value of 195 characters is appended in this loop. A value of 196 characters or
            // more, or a null value, waits for the second loop.
            if (param.getValue() != null && param.getValue().length() < SAFE_PARAM_LENGTH_LIMIT) {
                addUrlParam(stringBuilder, param.getKey(), param.getValue());
            } else {
                longParams.add(param);
            }
        }

        // Long and null entries are written in HashSet iteration order, which is not tied to their
        // order in params.
        for (Map.Entry<String, String> param : longParams) {
            addUrlParam(stringBuilder, param.getKey(), param.getValue());
        }

        // The result is host + path + "?" + query + "&signature=" + signature, and the query
        // begins with params.baseQuery.
        final String requestUrl = String.format(Locale.US,
                "%s%s?%s&signature=%s",
                getApiHost(),
                getApiPath(),
                stringBuilder.toString(),
                signature);
        stringBuilder.setLength(0);

        Logger.debug("NotifySignatureRequest", "buildRequestUrlSigned end");
        return requestUrl;
    }

    @Override
    public final MethodParams getMethodParams() throws ClientException {
        // buildRequestUrl calls this method, so user_id becomes one of the signed parameters
        // whenever lastUserId is non-empty. An empty or null lastUserId leaves it out.
        final MethodParams methodParams = super.getMethodParams();
        if (!TextUtils.isEmpty(((NotifySignatureRequestData) requestData).lastUserId)) {
            methodParams.add("user_id", ((NotifySignatureRequestData) requestData).lastUserId);
        }
        return methodParams;
    }
}
