/*
 * Dagger factory that builds a new AppStateTracker on each get call. It fetches the core and the
 * message dispatcher immediately. The ID generator and analytics providers are wrapped in
 * DoubleCheck.lazy, so they are resolved only when the tracker first uses them.
 */
package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;

public final class AppStateTrackerFactory implements Factory {
    @Override
    public final Object get() {
        // The tracker uses the core's dispatcher to schedule delayed checks.
        return new AppStateTracker((NotifyCore) coreProvider.get(), (MessageDispatcher) messageBusProvider.get(), DoubleCheck.lazy(idGeneratorProvider), DoubleCheck.lazy(analyticsProvider));
    }

    public final Provider coreProvider;

    public final Provider messageBusProvider;

    public final Provider idGeneratorProvider;

    /**
     * The tracker casts this provider's value to EventManager when it collects an AppOpen event.
     */
    public final Provider analyticsProvider;

    public AppStateTrackerFactory(Provider coreProvider, Provider messageBusProvider, Provider idGeneratorProvider, Provider analyticsProvider) {
        this.coreProvider = coreProvider;
        this.messageBusProvider = messageBusProvider;
        this.idGeneratorProvider = idGeneratorProvider;
        this.analyticsProvider = analyticsProvider;
    }
}
