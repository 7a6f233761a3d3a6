/*
 * Adapts the component's SIM card data provider to a javax.inject Provider; every get() re-queries
 * the component and throws NullPointerException on a null result.
 */
package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AppComponent;
import lanrabex.simcard.SimCardDataProvider;

public final class SimCardReaderProvider implements Provider<SimCardDataProvider> {
    public final AppComponent component;

    public SimCardReaderProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final SimCardDataProvider get() {
        return Preconditions.checkNotNullFromComponent(this.component.getSimCardReader());
    }
}
