package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;

/**
 * Creates the tracker, giving the id generator and event collector as lazies created on first use.
 */
public final class AppStateTrackerFactory implements Factory {
    @Override
    public final Object get() {
        // The settings slot is the core, whose dispatcher the tracker uses to schedule delayed
        // checks.
        return new AppStateTracker((NotifyCore) settingsProvider.get(), (MessageDispatcher) messageBusProvider.get(), DoubleCheck.lazy(idGeneratorProvider), DoubleCheck.lazy(analyticsProvider));
    }

    public final Provider settingsProvider;

    public final Provider messageBusProvider;

    public final Provider idGeneratorProvider;

    public final Provider analyticsProvider;

    public AppStateTrackerFactory(Provider settingsProvider, Provider messageBusProvider, Provider idGeneratorProvider, Provider analyticsProvider) {
        this.settingsProvider = settingsProvider;
        this.messageBusProvider = messageBusProvider;
        this.idGeneratorProvider = idGeneratorProvider;
        this.analyticsProvider = analyticsProvider;
    }
}
