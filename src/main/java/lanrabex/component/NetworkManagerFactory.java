/*
 * Dagger factory that builds a NetworkManagerImpl from a context, a message dispatcher and network
 * settings taken from their providers. The interceptor provider must yield null; any other value
 * makes get throw.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.dispatch.MessageDispatcher;
import ru.pelraro.notify.core.api.NetworkManager;

public final class NetworkManagerFactory
        implements
        Factory<NetworkManager>
{
    public final Provider<Context> contextProvider;

    public final Provider<MessageDispatcher> busProvider;

    public final Provider<NetworkSettings> networkSettingsProvider;

    public final Provider<Object> interceptorProvider;

    /**
     * The concrete SyncConfigFactory and NullFactory arguments must be Providers of the field
     * types for these assignments to compile.
     */
    public NetworkManagerFactory(Provider<Context> contextProvider, Provider<MessageDispatcher> busProvider, SyncConfigFactory networkSettingsProvider, NullFactory interceptorProvider) {
        this.contextProvider = contextProvider;
        this.busProvider = busProvider;
        this.networkSettingsProvider = networkSettingsProvider;
        this.interceptorProvider = interceptorProvider;
    }

    @Override
    public final NetworkManager get() {
        final Context context = this.contextProvider.get();
        final MessageDispatcher bus = this.busProvider.get();
        final NetworkSettings networkSettings = this.networkSettingsProvider.get();
        // Throws ClassCastException when the interceptor provider returns anything but null.
        NullChecks.requireNull(this.interceptorProvider.get());
        return new NetworkManagerImpl(
                context,
                bus,
                networkSettings
        );
    }
}
