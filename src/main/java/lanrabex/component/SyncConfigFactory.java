/*
 * Returns the component's NetworkSettings, created once in its constructor with the DEFAULT sync
 * and background-awake modes, so all consumers share one settings object.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SyncConfigFactory implements Factory<NetworkSettings> {
    public final NotifyComponent component;

    public SyncConfigFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public NetworkSettings get() {
        return Preconditions.checkNotNullFromProvides(component.syncConfig);
    }
}
