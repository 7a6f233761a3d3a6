/*
 * Dagger factory that creates a new ComponentCallbacksListener on each get call. It resolves the
 * dispatcher and the context immediately, while the analytics provider is wrapped in
 * DoubleCheck.lazy and resolved on first use.
 */
package lanrabex.events;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.dispatch.MessageDispatcher;

public final class ComponentCallbacksListenerFactory implements Factory {
    @Override
    public final Object get() {
        // The argument order is dispatcher, context, then the lazy analytics, matching the
        // listener's constructor rather than field order.
        return new ComponentCallbacksListener((MessageDispatcher) messageBusProvider.get(), (Context) contextProvider.get(), DoubleCheck.lazy(analyticsLazyProvider));
    }

    public final Provider messageBusProvider;

    public final Provider contextProvider;

    public final Provider analyticsLazyProvider;

    public ComponentCallbacksListenerFactory(Provider messageBusProvider, Provider contextProvider, Provider analyticsLazyProvider) {
        this.messageBusProvider = messageBusProvider;
        this.contextProvider = contextProvider;
        this.analyticsLazyProvider = analyticsLazyProvider;
    }
}
