/*
 * Adapts the component's lock manager to a Provider, asking the component on every get() and
 * throwing NullPointerException on null.
 */
package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AppComponent;
import lanrabex.data.LockManager;

public final class LockProvider implements Provider<LockManager> {
    public final AppComponent component;

    public LockProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final LockManager get() {
        return Preconditions.checkNotNullFromComponent(this.component.getLock());
    }
}
