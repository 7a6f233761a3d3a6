package lanrabex.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Snapshot of the active connection; name is the Wi-Fi network name and may be null.
 */
public final class NetworkInfo {

    @NonNull
    public final ConnectionType type;
    @Nullable
    public final String name;
    /**
     * The system's own metered flag, read apart from type, so Wi-Fi can be metered; always false
     * for NONE.
     */
    public final boolean metered;

    public NetworkInfo(@NonNull ConnectionType type, @Nullable String name, boolean metered) {
        this.type = type;
        this.name = name;
        this.metered = metered;
    }
}
