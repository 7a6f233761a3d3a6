/*
 * Holds the network policy shared across threads: the sync mode, the background awake mode and an
 * optional sync interceptor. The fields are volatile so readers such as NetworkManagerImpl see
 * changes without locking.
 */
package lanrabex.component;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncMode;

public final class NetworkSettings {

    public volatile NetworkSyncMode syncMode = NetworkSyncMode.DEFAULT;
    public volatile BackgroundAwakeMode backgroundAwakeMode = BackgroundAwakeMode.DEFAULT;
    public volatile NetworkSyncInterceptor interceptor;

    public NetworkSettings(@NonNull NetworkSyncMode syncMode, @NonNull BackgroundAwakeMode backgroundAwakeMode) {
        this.syncMode = syncMode;
        this.backgroundAwakeMode = backgroundAwakeMode;
        this.interceptor = null;
    }
}
