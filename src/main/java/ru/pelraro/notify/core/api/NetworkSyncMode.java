package ru.pelraro.notify.core.api;

/**
 * Network state policy for web requests execution
 */
public enum NetworkSyncMode {

    /**
     * All web requests are allowed without limits
     */
    DEFAULT,

    /**
     * Web requests are allowed only if device is connected using wifi
     */
    WIFI_ONLY,

    /**
     * Web requests are allowed only if device is not on mobile data and trafic is not metered
     */
    CELLULAR_IF_NOT_METERED,

    /**
     * Web requests will not be allowed
     */
    DISABLED

}
