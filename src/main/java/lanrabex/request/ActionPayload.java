package lanrabex.request;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * The request data saved as JSON, from which the request is built again.
 */
public final class ActionPayload implements Gsonable {
    public final String json;

    // for deserialization
    @SuppressWarnings("unused")
    private ActionPayload() {
        // The final field needs a value here; deserialization fills in the stored one.
        json = null;
    }

    public ActionPayload(String json) {
        this.json = json;
    }
}
