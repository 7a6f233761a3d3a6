package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.Analytics;
import lanrabex.component.AppComponent;
import lanrabex.component.AppServices;

/**
 * Provides the analytics object from the component's unnamed get() and rejects a null.
 */
public final class EventSinkProvider implements Provider<Analytics> {
    public final AppComponent component;

    public EventSinkProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final Analytics get() {
        return (Analytics) Preconditions.checkNotNullFromComponent(((AppServices) this.component).get());
    }
}
