/*
 * Dagger factory that creates a fresh WorkLockManager on every get call, using the Context
 * returned by the ContextFactory it was constructed with.
 */
package lanrabex.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.ContextFactory;

public final class WorkLockManagerFactory implements Factory {
    public final Provider provider;

    public WorkLockManagerFactory(ContextFactory contextFactory) {
        provider = contextFactory;
    }

    @Override
    public final Object get() {
        return new WorkLockManager((Context) provider.get());
    }
}
