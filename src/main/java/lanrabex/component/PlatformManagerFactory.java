/*
 * Supplies the component's platform manager; the first get runs the selection in
 * resolvePlatformManager and later calls return the same cached manager.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.lanrabex.api.PlatformManager;

public final class PlatformManagerFactory implements Factory<PlatformManager> {
    public final NotifyComponent component;

    public PlatformManagerFactory(NotifyComponent component) {
        this.component = component;
    }

    public PlatformManager get() {
        return Preconditions.checkNotNullFromProvides(this.component.resolvePlatformManager());
    }
}
