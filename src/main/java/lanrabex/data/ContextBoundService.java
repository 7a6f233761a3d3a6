package lanrabex.data;

import android.content.Context;

/**
 * A service bound to the context it was created with.
 */
public class ContextBoundService {

    public final Context context;

    public ContextBoundService(Context context) {
        this.context = context;
    }
}
