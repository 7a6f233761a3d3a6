/*
 * Dagger factory that builds a new CacheReader on every get call from the environment provider's
 * current value, cast to ApplicationEnvironment.
 */
package lanrabex.common;

import lanrabex.data.ApplicationEnvironment;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CacheReaderFactory implements Factory {
    public final Provider environmentProvider;

    public CacheReaderFactory(Provider provider) {
        this.environmentProvider = provider;
    }

    @Override
    public final Object get() {
        return new CacheReader((ApplicationEnvironment) this.environmentProvider.get());
    }
}
