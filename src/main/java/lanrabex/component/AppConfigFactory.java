/*
 * Supplies a fresh AppConfig on each get, built from the application context held in the
 * component's shared CoreState, so instances are not reused between calls.
 */
package lanrabex.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lanrabex.events.AppConfig;

public final class AppConfigFactory implements Factory<AppConfig> {
    public final NotifyComponent component;

    public AppConfigFactory(NotifyComponent component) {
        this.component = component;
    }

    @Override
    public AppConfig get() {
        return Preconditions.checkNotNullFromProvides(new AppConfig(this.component.contextHolder.appContext));
    }
}
