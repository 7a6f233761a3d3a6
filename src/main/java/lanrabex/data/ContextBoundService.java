package lanrabex.data;

import android.content.Context;

import lanrabex.tracking.TrackingNameHolder;

/**
 * A service bound to the context it was created with; the API keeps its tracking names in it.
 */
public class ContextBoundService extends TrackingNameHolder {

    /**
     * The context passed to the constructor, stored as given and never replaced.
     */
    public final Context context;

    public ContextBoundService(Context context) {
        this.context = context;
    }
}
