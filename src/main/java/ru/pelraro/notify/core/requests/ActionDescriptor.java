package ru.pelraro.notify.core.requests;

import lanrabex.request.ActionPayload;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * A request kept for later as its type and saved data; RequestFactory builds the request again
 * from it.
 */
public final class ActionDescriptor implements Gsonable {
    public final Type type;
    private final ActionPayload payload;

    // for deserialization
    @SuppressWarnings("unused")
    private ActionDescriptor() {
        // Final fields need a value here; deserialization fills in the stored ones.
        type = null;
        payload = null;
    }

    /**
     * Both parts are needed to build the request again, but neither is checked for null here.
     */
    public ActionDescriptor(Type type, ActionPayload payload) {
        this.type = type;
        this.payload = payload;
    }

    public final ActionPayload getPayload() {
        return payload;
    }
}
