/*
 * Builds an ApiSettingsImpl from ten providers. The message dispatcher and the core are fetched on
 * each get(). The other eight are wrapped in DoubleCheck lazies that resolve on their first use
 * and then cache. Because of that lazy wrapping, placeholder delegates from cyclic wiring can be
 * passed in before they are bound.
 */
package lanrabex.events;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;

public final class ApiSettingsImplFactory implements Factory {
    public final Provider bus;
    public final Provider analytics;
    public final Provider eventManager;
    public final Provider broadcaster;
    public final Provider alarmManager;
    public final Provider requestSender;
    public final Provider requestFactory;
    public final Provider preferences;
    public final Provider context;
    public final Provider pushTokenClient;

    /**
     * The request factory is typed DelegateFactory because that provider may still be unbound
     * when this factory is built. Any other provider type is accepted for the remaining
     * parameters.
     */
    public ApiSettingsImplFactory(Provider bus, Provider analytics, Provider eventManager, Provider broadcaster, Provider alarmManager, Provider requestSender, DelegateFactory requestFactory, Provider preferences, Provider context, Provider pushTokenClient) {
        this.bus = bus;
        this.analytics = analytics;
        this.eventManager = eventManager;
        this.broadcaster = broadcaster;
        this.alarmManager = alarmManager;
        this.requestSender = requestSender;
        this.requestFactory = requestFactory;
        this.preferences = preferences;
        this.context = context;
        this.pushTokenClient = pushTokenClient;
    }

    @Override
    public final Object get() {
        // Each call builds a new instance with fresh lazies; NotifyApiComponentImpl wraps this
        // factory in DoubleCheck.provider so only one is built. The bus and core casts fail with
        // ClassCastException if a provider yields another type.
        return new ApiSettingsImpl((MessageDispatcher) this.bus.get(), (NotifyCore) this.analytics.get(), DoubleCheck.lazy(this.eventManager), DoubleCheck.lazy(this.broadcaster), DoubleCheck.lazy(this.alarmManager), DoubleCheck.lazy(this.requestSender), DoubleCheck.lazy(this.requestFactory), DoubleCheck.lazy(this.preferences), DoubleCheck.lazy(this.context), DoubleCheck.lazy(this.pushTokenClient));
    }
}
