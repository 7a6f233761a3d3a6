package lanrabex.tracking;

import java.util.Map;

/**
 * The names the app gives its classes for tracking.
 */
public class TrackingNameMap {
    /**
     * Volatile so readers on other threads see the latest map.
     */
    public volatile Map names;
}
