package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.AppComponent;

/**
 * Provides the core from the component's unnamed get() and rejects a null.
 */
public final class NotifyCoreProvider implements Provider<NotifyCore> {
    public final AppComponent component;

    public NotifyCoreProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final NotifyCore get() {
        // Throws NullPointerException when the component returns null, instead of passing the null
        // on.
        return Preconditions.checkNotNullFromComponent(this.component.get());
    }
}
