package lanrabex.tracking;

import java.util.Map;

/**
 * Holds the tracking name map the app sets through the API, and the name map that shares it.
 */
public class TrackingNameHolder {
    /**
     * Volatile so a map set on one thread is seen by the others.
     */
    public volatile Map trackingNameMap;
    public volatile TrackingNameMap nameMap;
}
