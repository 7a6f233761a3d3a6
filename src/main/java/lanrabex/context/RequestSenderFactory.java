package lanrabex.context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.data.KeyValueStore;
import lanrabex.data.LockManager;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.network.RequestFactory;

import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Dagger factory for the request sender. The store is the settings store (SettingsStore). The lock
 * manager is not passed on: requests run while the process does, and kept ones are stored.
 */
public final class RequestSenderFactory implements Factory<RequestSender> {
    /**
     * This factory is unscoped: each get builds a new RequestSender with its own pending map, so a
     * single sender needs scoping where it is bound.
     */
    public final Provider<NotifyCore> coreProvider;
    public final Provider<NetworkManager> networkManagerProvider;
    public final Provider<? extends KeyValueStore> storeProvider;
    public final Provider<MessageDispatcher> busProvider;
    public final Provider<RequestFactory> requestFactoryProvider;

    public RequestSenderFactory(Provider<NotifyCore> coreProvider,
                                  Provider<NetworkManager> networkManagerProvider,
                                  Provider<? extends KeyValueStore> storeProvider,
                                  Provider<MessageDispatcher> busProvider,
                                  Provider<LockManager> lockProvider,
                                  Provider<RequestFactory> requestFactoryProvider) {
        this.coreProvider = coreProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.storeProvider = storeProvider;
        this.busProvider = busProvider;
        this.requestFactoryProvider = requestFactoryProvider;
    }

    /**
     * The network manager, the store and the request factory are resolved on first use, since the
     * request factory is bound after this factory is built.
     */
    @Override
    public RequestSender get() {
        // The core and the bus are fetched now. Each of the other three is resolved at most once
        // per sender, through its own DoubleCheck.lazy.
        return new RequestSender(coreProvider.get(),
                DoubleCheck.lazy(networkManagerProvider),
                DoubleCheck.lazy(storeProvider),
                busProvider.get(),
                DoubleCheck.lazy(requestFactoryProvider));
    }
}
