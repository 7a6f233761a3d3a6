package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.CoreState;
import lanrabex.dispatch.MessageDispatcher;

/**
 * Builds an EventManager from eleven providers. The first four are resolved eagerly on each get(),
 * and the other seven are wrapped in DoubleCheck.lazy.
 */
public final class EventManagerFactory implements Factory {
    public final Provider messageSenderProvider;
    public final Provider configStoreProvider;
    public final Provider simCardDataProvider;
    public final Provider settingsStoreProvider;
    public final Provider eventsStoreProvider;
    public final Provider preferenceStoreProvider;
    public final Provider serverSenderProvider;
    public final Provider clockProvider;
    public final Provider idProvider;
    public final Provider networkProvider;
    public final Provider reporterProvider;

    /**
     * Argument order must match the field assignments below. The names describe slot positions, so
     * they may not say what each provider actually supplies.
     */
    public EventManagerFactory(Provider provider, Provider provider2,
                               Provider provider3, Provider provider4,
                               Provider provider5, Provider provider6,
                               Provider provider7,
                               Provider provider8, Provider provider9, Provider provider10,
                               Provider provider11) {
        this.messageSenderProvider = provider;
        this.configStoreProvider = provider2;
        this.simCardDataProvider = provider3;
        this.settingsStoreProvider = provider4;
        this.eventsStoreProvider = provider5;
        this.preferenceStoreProvider = provider6;
        this.serverSenderProvider = provider7;
        this.clockProvider = provider8;
        this.idProvider = provider9;
        this.networkProvider = provider10;
        this.reporterProvider = provider11;
    }

    @Override // javax.inject.Provider
    public final Object get() {
        // The casts fix which provider feeds each constructor slot, so reordering providers fails
        // at runtime with a ClassCastException. Lazy wrappers defer creation until first use and
        // then memoise the result per manager.
        return new EventManager((MessageDispatcher) this.messageSenderProvider.get(), (NotifyCore) this.configStoreProvider.get(), (AppStateTracker) this.simCardDataProvider.get(), (CoreState) this.settingsStoreProvider.get(), DoubleCheck.lazy(this.eventsStoreProvider), DoubleCheck.lazy(this.preferenceStoreProvider), DoubleCheck.lazy(this.serverSenderProvider), DoubleCheck.lazy(this.clockProvider), DoubleCheck.lazy(this.idProvider), DoubleCheck.lazy(this.networkProvider), DoubleCheck.lazy(this.reporterProvider));
    }
}
