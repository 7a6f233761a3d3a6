package lanrabex.events;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;

/**
 * Builds an ApiSettingsImpl. Only the bus and analytics are resolved eagerly; the other eight
 * dependencies are wrapped lazily, so they are not created until the settings object first uses
 * them.
 */
public final class ApiSettingsImplFactory implements Factory {
    public final Provider bus;
    public final Provider events;
    public final Provider simCardReader;
    public final Provider location;
    public final Provider lock;
    public final Provider alarmManager;
    public final Provider eventStorage;
    public final Provider configProvider;
    public final Provider sessionIdsProvider;
    public final Provider requestSignerProvider;

    /**
     * The storage argument is typed DelegateFactory because that provider may still be unbound
     * when this factory is built. Any other provider type is accepted for the remaining
     * parameters.
     */
    public ApiSettingsImplFactory(Provider bus, Provider events, Provider simCardReader, Provider location, Provider lock, Provider alarmManager, DelegateFactory eventStorage, Provider configProvider, Provider sessionIdsProvider, Provider requestSignerProvider) {
        this.bus = bus;
        this.events = events;
        this.simCardReader = simCardReader;
        this.location = location;
        this.lock = lock;
        this.alarmManager = alarmManager;
        this.eventStorage = eventStorage;
        this.configProvider = configProvider;
        this.sessionIdsProvider = sessionIdsProvider;
        this.requestSignerProvider = requestSignerProvider;
    }

    @Override
    public final Object get() {
        // Each DoubleCheck.lazy call caches the first value its provider returns, so one
        // ApiSettingsImpl sees one instance per dependency.
        return new ApiSettingsImpl((MessageDispatcher) this.bus.get(), (NotifyCore) this.events.get(), DoubleCheck.lazy(this.simCardReader), DoubleCheck.lazy(this.location), DoubleCheck.lazy(this.lock), DoubleCheck.lazy(this.alarmManager), DoubleCheck.lazy(this.eventStorage), DoubleCheck.lazy(this.configProvider), DoubleCheck.lazy(this.sessionIdsProvider), DoubleCheck.lazy(this.requestSignerProvider));
    }
}
