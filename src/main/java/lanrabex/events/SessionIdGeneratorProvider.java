/*
 * Adapts the component's session id generator to a javax.inject Provider; every get() re-queries
 * the component and throws NullPointerException on a null result.
 */
package lanrabex.events;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.component.AppComponent;
import lanrabex.permission.SessionIdGenerator;

public final class SessionIdGeneratorProvider implements Provider<SessionIdGenerator> {
    public final AppComponent component;

    public SessionIdGeneratorProvider(AppComponent component) {
        this.component = component;
    }

    @Override
    public final SessionIdGenerator get() {
        return Preconditions.checkNotNullFromComponent(this.component.getSessionIdGenerator());
    }
}
