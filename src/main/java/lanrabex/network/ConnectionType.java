package lanrabex.network;

/**
 * Kind of the active connection as the sync modes see it: ROAMING is a cellular connection
 * abroad, CONNECTING one that is not up yet.
 */
public enum ConnectionType {
    /**
     * Also used when the connectivity service itself is unavailable.
     */
    NONE,
    CONNECTING,
    WIFI,
    CELLULAR,
    ROAMING
}
