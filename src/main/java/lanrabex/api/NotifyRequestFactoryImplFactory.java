package lanrabex.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.CoreState;
import lanrabex.data.ApplicationEnvironment;
import lanrabex.events.AppConfig;
import lanrabex.events.EventStorage;
import lanrabex.events.SimCardReaderProvider;
import lanrabex.gcm.GcmRegistrar;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Dagger factory that builds NotifyRequestFactoryImpl from providers.
 */
@SuppressWarnings("unused")
public final class NotifyRequestFactoryImplFactory implements Factory<NotifyRequestFactoryImpl> {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Construction">
    public final Provider<AppConfig> appSettings;
    public final Provider<ApplicationEnvironment> storage;
    public final Provider instanceInfo;
    public final Provider<GcmRegistrar> clientInfo;
    public final Provider<NotifyApiSettings> apiSettings;
    public final Provider<EventStorage> eventsStore;
    public final Provider contentStore;
    /**
     * Holds the session info provider; it is passed on as the sessionInfo argument of
     * NotifyRequestFactoryImpl.
     */
    public final Provider contentSource;
    public final Provider<NetworkManager> networkManager;
    public final Provider<CoreState> requestConfig;
    public final Provider<PlatformManager> platformManager;

    public NotifyRequestFactoryImplFactory(final Provider<AppConfig> appSettings,
                                           final Provider<ApplicationEnvironment> storage,
                                           final Provider instanceInfo,
                                           final Provider<GcmRegistrar> clientInfo,
                                           final Provider<NotifyApiSettings> apiSettings,
                                           final Provider<EventStorage> eventsStore,
                                           final Provider contentStore,
                                           final SimCardReaderProvider contentSource,
                                           final Provider<NetworkManager> networkManager,
                                           final Provider<CoreState> requestConfig,
                                           final Provider<PlatformManager> platformManager) {
        this.appSettings = appSettings;
        this.storage = storage;
        this.instanceInfo = instanceInfo;
        this.clientInfo = clientInfo;
        this.apiSettings = apiSettings;
        this.eventsStore = eventsStore;
        this.contentStore = contentStore;
        this.contentSource = contentSource;
        this.networkManager = networkManager;
        this.requestConfig = requestConfig;
        this.platformManager = platformManager;
    }

    /**
     * Each call builds a new instance. DoubleCheck.lazy wraps each provider so its value is
     * fetched once and then reused by that instance, while app settings, core state and platform
     * manager are resolved right away.
     */
    @Override
    public NotifyRequestFactoryImpl get() {
        return new NotifyRequestFactoryImpl(appSettings.get(),
                DoubleCheck.lazy(storage),
                DoubleCheck.lazy(instanceInfo),
                DoubleCheck.lazy(clientInfo),
                DoubleCheck.lazy(apiSettings),
                DoubleCheck.lazy(eventsStore),
                DoubleCheck.lazy(contentStore),
                DoubleCheck.lazy(contentSource),
                DoubleCheck.lazy(networkManager),
                requestConfig.get(),
                platformManager.get());
    }
    // </editor-fold>
}
