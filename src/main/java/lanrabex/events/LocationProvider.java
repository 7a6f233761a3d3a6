package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AppComponent;
import lanrabex.component.AppServices;
import lanrabex.data.LocationSource;

/**
 * Provides the component's location source and rejects a null.
 */
public final class LocationProvider implements Provider<LocationSource> {
    public final AppComponent component;

    public LocationProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final LocationSource get() {
        return (LocationSource) Preconditions.checkNotNullFromComponent(((AppServices) this.component).getLocation());
    }
}
