package lanrabex.dispatch;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.HandlerProvider;

/**
 * Builds a new router on every get; wrapping the provider in DoubleCheck.lazy delays and caches
 * the HandlerProvider lookup until the router first uses it.
 */
public final class RouterFactory implements Factory<ComponentMessageRouter> {

    public final Provider<HandlerProvider> dispatcherProviderProvider;

    public RouterFactory(DelegateFactory<HandlerProvider> dispatcherProviderProvider) {
        this.dispatcherProviderProvider = dispatcherProviderProvider;
    }

    @Override
    public final ComponentMessageRouter get() {
        return new ComponentMessageRouter(DoubleCheck.lazy(dispatcherProviderProvider));
    }
}
