/*
 * Builds EventManager instances for Dagger from eleven stored providers, making a new manager on
 * each get() call. The first four providers are resolved right away, so those objects exist before
 * the manager is constructed. The other seven are wrapped with DoubleCheck.lazy, so each is
 * fetched only when the manager first asks for it and is then cached by that wrapper.
 */
package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.CoreState;
import lanrabex.dispatch.MessageDispatcher;

public final class EventManagerFactory implements Factory {
    /**
     * Providers for the constructor's arguments, kept in the same order the EventManager
     * constructor takes them.
     */
    public final Provider messageSenderProvider;
    public final Provider coreProvider;
    public final Provider appStateTrackerProvider;
    public final Provider coreStateProvider;
    public final Provider alarmManagerProvider;
    public final Provider requestSenderProvider;
    public final Provider preferencesProvider;
    public final Provider eventsStorageProvider;
    public final Provider apiSettingsProvider;
    public final Provider requestFactoryProvider;
    public final Provider lockManagerProvider;

    /**
     * Argument order must match the field assignments below.
     */
    public EventManagerFactory(Provider messageSenderProvider, Provider coreProvider,
                               Provider appStateTrackerProvider, Provider coreStateProvider,
                               Provider alarmManagerProvider, Provider requestSenderProvider,
                               Provider preferencesProvider,
                               Provider eventsStorageProvider, Provider apiSettingsProvider, Provider requestFactoryProvider,
                               Provider lockManagerProvider) {
        this.messageSenderProvider = messageSenderProvider;
        this.coreProvider = coreProvider;
        this.appStateTrackerProvider = appStateTrackerProvider;
        this.coreStateProvider = coreStateProvider;
        this.alarmManagerProvider = alarmManagerProvider;
        this.requestSenderProvider = requestSenderProvider;
        this.preferencesProvider = preferencesProvider;
        this.eventsStorageProvider = eventsStorageProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.requestFactoryProvider = requestFactoryProvider;
        this.lockManagerProvider = lockManagerProvider;
    }

    /**
     * Each call makes a fresh EventManager. The casts must match what the providers yield, or a
     * ClassCastException is thrown here. New lazy wrappers are made on every call, so lazily
     * fetched objects are cached per manager and not across managers built by this factory.
     */
    @Override // javax.inject.Provider
    public final Object get() {
        return new EventManager((MessageDispatcher) this.messageSenderProvider.get(), (NotifyCore) this.coreProvider.get(), (AppStateTracker) this.appStateTrackerProvider.get(), (CoreState) this.coreStateProvider.get(), DoubleCheck.lazy(this.alarmManagerProvider), DoubleCheck.lazy(this.requestSenderProvider), DoubleCheck.lazy(this.preferencesProvider), DoubleCheck.lazy(this.eventsStorageProvider), DoubleCheck.lazy(this.apiSettingsProvider), DoubleCheck.lazy(this.requestFactoryProvider), DoubleCheck.lazy(this.lockManagerProvider));
    }
}
