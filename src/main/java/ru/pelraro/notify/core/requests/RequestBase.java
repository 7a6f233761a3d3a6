package ru.pelraro.notify.core.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import lanrabex.component.CoreState;
import lanrabex.context.MethodParams;
import lanrabex.permission.HttpMethod;
import lanrabex.request.ActionPayload;
import lanrabex.request.RequestData;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Base of every server request: the subclass names the URL, the body and how the answer is read;
 * execute() sends it through the network manager's connection builder.
 */
public abstract class RequestBase {

    public final Context context;
    public final NetworkManager networkManager;
    /**
     * The core state: the API host and certificate policy, and the debug store.
     */
    public final CoreState coreState;

    public RequestBase(Context context, NetworkManager networkManager, CoreState coreState) {
        this.context = context;
        this.networkManager = networkManager;
        this.coreState = coreState;
    }

    public abstract String getMethodName();

    public abstract String getApiNameForStatistics();

    /**
     * The host the path is appended to, ending with "/"; null when getRequestUrl gives a whole
     * address.
     */
    public abstract String getApiHost();

    public String getApiPath() {
        return getMethodName();
    }

    /**
     * The address without query parameters.
     */
    public String getRequestUrl() {
        // A null host gives the text "null" before the path, so a request without a host must
        // override this. Host "h/" with method "m" gives "h/m".
        return getApiHost() + getApiPath();
    }

    /**
     * The address the request is sent to.
     */
    public String buildRequestUrl() throws ClientException {
        // Adds no query parameters here; subclasses that need them override this.
        return getRequestUrl();
    }

    public MethodParams getMethodParams() throws ClientException {
        return new MethodParams(getMethodName(), "");
    }

    public abstract RequestData getRequestData();

    /**
     * The data that createRequest builds this request again from.
     */
    public abstract ActionPayload getSerializedData();

    /**
     * The body, or null for a request without one.
     */
    public byte[] getPostData() throws ClientException {
        return null;
    }

    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    public boolean postGzipData() {
        return false;
    }

    public boolean postJsonData() {
        return false;
    }

    public abstract ResponseBase parseJsonAnswer(String answer);

    /**
     * Requests with equal ids ask for the same thing.
     */
    public String getId() {
        // Delegates to the request data, so the id is only as stable as what getRequestData
        // returns.
        return getRequestData().getId();
    }

    /**
     * Appends "key=value" to the query, with the value URL-encoded and "&" before every pair but
     * the first.
     */
    public static void addUrlParam(@NonNull StringBuilder query, @NonNull String key, String value) throws ClientException {
        // Only the value is encoded; the key is appended as given. Key "q" with value "a b"
        // appends "q=a+b", and the next pair adds "&k=v".
        if (query.length() > 0) {
            query.append('&');
        }
        try {
            // A null value throws NullPointerException here and is not turned into
            // ClientException.
            query.append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this catch only satisfies the checked
            // exception.
            throw new ClientException(e);
        }
    }

    /**
     * Sends the request and parses the answer; the response keeps this request.
     */
    public ResponseBase execute() throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        // The body is decoded as UTF-8 whatever charset the server names.
        final ResponseBase response = parseJsonAnswer(new String(send(), StandardCharsets.UTF_8));
        // Set after parsing, so parseJsonAnswer cannot read it from the response.
        response.request = this;
        return response;
    }

    /**
     * Sends the request and returns the answer body. A missing internet permission surfaces as a
     * SecurityException and is raised as ClientException.
     */
    @NonNull
    public final byte[] send() throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        try {
            // The URL is built before the body, so a ClientException from either stops the send.
            // Certificate trust follows the core state's API config.
            return networkManager.getConnectionBuilder(buildRequestUrl())
                    .send(getHttpMethod(), getPostData(), postJsonData(), postGzipData(),
                            coreState.apiConfig.trustAllCertificates);
        } catch (SecurityException e) {
            // Only SecurityException is wrapped; IOException and ServerException pass out
            // unchanged.
            throw new ClientException(e);
        }
    }
}
