/*
 * Adapts the app component's message dispatcher to a Provider; get() re-queries the component each
 * time and rejects a null with NullPointerException.
 */
package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AppComponent;
import lanrabex.dispatch.MessageDispatcher;

public final class BusProvider implements Provider<MessageDispatcher> {
    public final AppComponent component;

    public BusProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final MessageDispatcher get() {
        return Preconditions.checkNotNullFromComponent(this.component.getBus());
    }
}
