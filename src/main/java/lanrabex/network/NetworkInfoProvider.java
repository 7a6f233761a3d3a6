package lanrabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

/**
 * Reads the active connection from ConnectivityManager.
 */
public abstract class NetworkInfoProvider {

    @NonNull
    public static NetworkInfo getNetworkInfo(@NonNull Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as no active network.
        final android.net.NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        if (active == null || !active.isConnectedOrConnecting()) {
            return new NetworkInfo(ConnectionType.NONE, null, false);
        }
        // Read before the connected check so that CONNECTING snapshots carry the flag too.
        final boolean metered = manager.isActiveNetworkMetered();
        if (!active.isConnected()) {
            return new NetworkInfo(ConnectionType.CONNECTING, null, metered);
        }
        // Wired networks count as Wi-Fi: neither is cellular traffic.
        if (active.getType() == ConnectivityManager.TYPE_WIFI
                || active.getType() == ConnectivityManager.TYPE_ETHERNET) {
            final WifiManager wifi =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The SSID is stored as the platform returns it, quotes included when it has them.
            final String name = wifi == null || wifi.getConnectionInfo() == null
                    ? null
                    : wifi.getConnectionInfo().getSSID();
            return new NetworkInfo(ConnectionType.WIFI, name, metered);
        }
        // Only connected networks that are neither Wi-Fi nor wired reach here; roaming takes
        // precedence over cellular.
        return new NetworkInfo(active.isRoaming() ? ConnectionType.ROAMING : ConnectionType.CELLULAR,
                null, metered);
    }
}
