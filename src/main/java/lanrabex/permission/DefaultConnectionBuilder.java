package lanrabex.permission;

import ru.pelraro.notify.core.api.NetworkSyncInterceptorWrapper;

/**
 * Opens connections to one URL through {@link java.net.HttpURLConnection}, telling the app's
 * network sync interceptor, when there is one, about each transfer.
 */
public class DefaultConnectionBuilder implements ConnectionBuilder {

    public final String url;
    public final NetworkSyncInterceptorWrapper interceptor;

    public DefaultConnectionBuilder(String url, NetworkSyncInterceptorWrapper interceptor) {
        this.url = url;
        this.interceptor = interceptor;
    }
}
