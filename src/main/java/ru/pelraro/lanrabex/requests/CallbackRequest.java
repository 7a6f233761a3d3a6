/*
 * Implements the "callback" API request on top of ConstantRequestBase, which does the sending. It
 * supplies only a statistics name, request data built from a plain id or from an action payload's
 * JSON, and a parser that ignores the server body. Because of that parser, every reply counts as
 * valid.
 */
package ru.pelraro.lanrabex.requests;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.api.ConstantRequestBase;
import lanrabex.component.CoreState;
import lanrabex.json.JsonParser;
import lanrabex.request.ActionPayload;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * Notify client api callback to server request
 */
public final class CallbackRequest extends ConstantRequestBase {

    /**
     * Also returned as the statistics name, so both stay in step.
     */
    public final static String API_NAME = "callback";

    // region ConstantRequestBase

    @Override
    public final String getApiNameForStatistics() {
        return API_NAME;
    }

    // endregion
    // region ConstantRequestBase (delegate)

    @Override
    public final ResponseBase parseJsonAnswer(String entityString) {
        // The entity string is never read, so any reply body, even an empty one, gives a response
        // whose isValid is true.
        return new ResponseBase<CallbackRequest>() {
            @Override
            public final boolean isValid() {
                return true;
            }
        };
    }

    // endregion
    // region Constructor

    public CallbackRequest(@NonNull Context context, @NonNull NetworkManager networkManager,
                           @NonNull CoreState coreState, @NonNull String id) {
        // Builds the request data from the id alone, with null as its second part.
        super(context, networkManager, coreState, new ConstantRequestData(id, null));
    }

    public CallbackRequest(@NonNull Context context, @NonNull NetworkManager networkManager,
                           @NonNull CoreState coreState, @NonNull ActionPayload payload) {
        // The payload's JSON must hold a serialized ConstantRequestData, since it is parsed
        // straight into that type.
        super(context, networkManager, coreState, JsonParser.fromJson(payload.json, ConstantRequestData.class));
    }

    // endregion
}
