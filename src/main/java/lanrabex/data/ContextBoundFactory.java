/*
 * Dagger factory that builds a new ContextBoundService on every get call, using the Context
 * returned by the wrapped provider.
 */
package lanrabex.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextBoundFactory implements Factory {
    public final Provider provider;

    public ContextBoundFactory(Provider contextProvider) {
        provider = contextProvider;
    }

    @Override
    public final Object get() {
        return new ContextBoundService((Context) provider.get());
    }
}
