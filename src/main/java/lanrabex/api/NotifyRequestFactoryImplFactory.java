/*
 * Creates a new NotifyRequestFactoryImpl from injection providers on each get() call. AppConfig,
 * CoreState and PlatformManager are fetched immediately. Every other provider is wrapped with
 * DoubleCheck.lazy, so its value is created only on the first Lazy.get() and is then reused by
 * that factory instance. Each get() makes fresh Lazy wrappers, so two NotifyRequestFactoryImpl
 * objects share cached values only if the providers themselves return shared objects.
 */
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
 * Implements Dagger's Factory, which is a Provider, so it can stand wherever a Provider of
 * NotifyRequestFactoryImpl is expected.
 */
@SuppressWarnings("unused")
public final class NotifyRequestFactoryImplFactory implements Factory<NotifyRequestFactoryImpl> {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Construction">
    public final Provider<AppConfig> appSettings;
    public final Provider<ApplicationEnvironment> environment;
    /**
     * Untyped, to match the raw Lazy field of NotifyRequestFactoryImpl that it feeds.
     */
    public final Provider locationProvider;
    public final Provider<GcmRegistrar> gcmRegistrar;
    public final Provider<NotifyApiSettings> apiSettings;
    public final Provider<EventStorage> eventsStore;
    /**
     * Untyped, to match the raw Lazy contentStore field in NotifyRequestFactoryImpl.
     */
    public final Provider contentStore;
    /**
     * Holds the SIM card reader provider; it is passed on as the simCardProvider argument of
     * NotifyRequestFactoryImpl.
     */
    public final Provider simCardProvider;
    public final Provider<NetworkManager> networkManager;
    public final Provider<CoreState> requestConfig;
    public final Provider<PlatformManager> platformManager;

    /**
     * The SIM card parameter is typed SimCardReaderProvider but stored in a raw Provider field.
     * The assignment compiles because that type is assignable to Provider.
     */
    public NotifyRequestFactoryImplFactory(final Provider<AppConfig> appSettings,
                                           final Provider<ApplicationEnvironment> environment,
                                           final Provider locationProvider,
                                           final Provider<GcmRegistrar> gcmRegistrar,
                                           final Provider<NotifyApiSettings> apiSettings,
                                           final Provider<EventStorage> eventsStore,
                                           final Provider contentStore,
                                           final SimCardReaderProvider simCardProvider,
                                           final Provider<NetworkManager> networkManager,
                                           final Provider<CoreState> requestConfig,
                                           final Provider<PlatformManager> platformManager) {
        this.appSettings = appSettings;
        this.environment = environment;
        this.locationProvider = locationProvider;
        this.gcmRegistrar = gcmRegistrar;
        this.apiSettings = apiSettings;
        this.eventsStore = eventsStore;
        this.contentStore = contentStore;
        this.simCardProvider = simCardProvider;
        this.networkManager = networkManager;
        this.requestConfig = requestConfig;
        this.platformManager = platformManager;
    }

    @Override
    public NotifyRequestFactoryImpl get() {
        // appSettings, requestConfig and platformManager are resolved now, so their providers run
        // once per get(). The remaining providers are deferred until a built request first calls
        // get() on its Lazy.
        return new NotifyRequestFactoryImpl(appSettings.get(),
                DoubleCheck.lazy(environment),
                DoubleCheck.lazy(locationProvider),
                DoubleCheck.lazy(gcmRegistrar),
                DoubleCheck.lazy(apiSettings),
                DoubleCheck.lazy(eventsStore),
                DoubleCheck.lazy(contentStore),
                DoubleCheck.lazy(simCardProvider),
                DoubleCheck.lazy(networkManager),
                requestConfig.get(),
                platformManager.get());
    }
    // </editor-fold>
}
