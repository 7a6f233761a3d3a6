package lanrabex.common;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.ContextFactory;
import lanrabex.events.NotifyCoreProvider;

/**
 * Unscoped: there is no DoubleCheck here, so a caller that needs a single store must scope or
 * cache it.
 */
public final class SettingsStoreFactory implements Factory {
    /**
     * Typed as a plain Provider, so get casts each result, and a provider of the wrong type fails
     * only there.
     */
    public final Provider analyticsProvider;
    public final Provider contextProvider;

    /**
     * The core provider fills the analytics slot and the context factory fills the context
     * slot.
     */
    public SettingsStoreFactory(NotifyCoreProvider notifyCoreProvider, ContextFactory contextFactory) {
        this.analyticsProvider = notifyCoreProvider;
        this.contextProvider = contextFactory;
    }

    @Override
    public final Object get() {
        // Both dependencies are fetched eagerly, and each get call returns a new SettingsStore.
        NotifyCore analytics = (NotifyCore) analyticsProvider.get();
        Context context = (Context) contextProvider.get();
        return new SettingsStore(analytics, context);
    }
}
