package lanrabex.dispatch;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;

/**
 * Builds a new router on every get; wrapping the provider in DoubleCheck.lazy delays and caches
 * the NotifyCore lookup until the router first uses it.
 */
public final class RouterFactory implements Factory<ComponentMessageRouter> {

    public final Provider<NotifyCore> dispatcherProviderProvider;

    public RouterFactory(DelegateFactory<NotifyCore> dispatcherProviderProvider) {
        this.dispatcherProviderProvider = dispatcherProviderProvider;
    }

    @Override
    public final ComponentMessageRouter get() {
        return new ComponentMessageRouter(DoubleCheck.lazy(dispatcherProviderProvider));
    }
}
