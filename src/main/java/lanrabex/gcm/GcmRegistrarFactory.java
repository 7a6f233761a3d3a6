/*
 * Builds a new GcmRegistrarImpl on every get, resolving the context, dispatcher and platform
 * manager right away while wrapping the key-value store provider so that it is fetched only on
 * first use.
 */
package lanrabex.gcm;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.PlatformManagerFactory;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;

import ru.pelraro.lanrabex.api.PlatformManager;

public final class GcmRegistrarFactory implements Factory<GcmRegistrarImpl> {
    public final Provider<Context> contextProvider;
    public final Provider<MessageDispatcher> dispatcherProvider;
    public final Provider<PlatformManager> platformManagerProvider;
    public final Provider<KeyValueStore> prefsProvider;

    /**
     * The platform manager parameter is typed as PlatformManagerFactory, so this factory always
     * draws on the component's cached selection.
     */
    public GcmRegistrarFactory(Provider<Context> contextProvider, Provider<MessageDispatcher> dispatcherProvider, PlatformManagerFactory platformManagerProvider, Provider<KeyValueStore> prefsProvider) {
        this.contextProvider = contextProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.platformManagerProvider = platformManagerProvider;
        this.prefsProvider = prefsProvider;
    }

    @Override
    public GcmRegistrarImpl get() {
        return new GcmRegistrarImpl(
                this.contextProvider.get(),
                this.dispatcherProvider.get(),
                this.platformManagerProvider.get(),
                DoubleCheck.lazy(this.prefsProvider)
        );
    }
}
