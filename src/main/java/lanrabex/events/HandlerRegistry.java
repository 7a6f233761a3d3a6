package lanrabex.events;

import java.util.HashMap;
import java.util.List;

public final class HandlerRegistry {
    /**
     * An unsynchronized map; callers must manage any concurrent access.
     */
    public final HashMap<String, List<EventNameListener>> listeners = new HashMap<>();
}
