package lanrabex.events;

import java.util.HashMap;

public final class HandlerRegistry {
    /**
     * A raw, unsynchronized map; callers must manage its key/value types and any concurrent
     * access.
     */
    public final HashMap listeners = new HashMap();
}
