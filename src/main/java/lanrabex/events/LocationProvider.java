/*
 * Provider for the component's location provider; the return type is fully qualified because this
 * class shares its simple name, and null is rejected.
 */
package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AppComponent;

public final class LocationProvider implements Provider<lanrabex.data.LocationProvider> {
    public final AppComponent component;

    public LocationProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final lanrabex.data.LocationProvider get() {
        return Preconditions.checkNotNullFromComponent(this.component.getLocation());
    }
}
