package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.CoreState;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.tracking.TrackingNameHolder;
import ru.pelraro.lanrabex.api.NotificationApiImpl;

/**
 * Builds the notification API; most dependencies are passed as lazies so they are created on first
 * use and then reused.
 */
public final class ApiFactory implements Factory {
    @Override
    public final Object get() {
        // DoubleCheck.lazy wraps each provider so its value is created once, while messaging,
        // analytics, core state and tracking name are fetched eagerly here.
        return new NotificationApiImpl((MessageDispatcher) messageBusProvider.get(), (NotifyCore) analyticsProvider.get(), (CoreState) coreStateProvider.get(), DoubleCheck.lazy(configHolderProvider), DoubleCheck.lazy(eventPluginProvider), DoubleCheck.lazy(trackingPluginProvider), DoubleCheck.lazy(eventCollectorProvider), DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(pushTokenProvider), DoubleCheck.lazy(statsPluginProvider), DoubleCheck.lazy(messagePluginProvider), DoubleCheck.lazy(userIdPluginProvider), DoubleCheck.lazy(instanceIdProvider), DoubleCheck.lazy(debugProvider), (TrackingNameHolder) trackingNameHolderProvider.get(), DoubleCheck.lazy(downloadManagerProvider), DoubleCheck.lazy(pluginProvider), DoubleCheck.lazy(plugin2Provider));
    }

    public final Provider analyticsProvider;

    public final javax.inject.Provider coreStateProvider;

    public final javax.inject.Provider configHolderProvider;

    public final javax.inject.Provider eventPluginProvider;

    public final javax.inject.Provider trackingPluginProvider;

    public final Provider eventCollectorProvider;

    public final Provider settingsProvider;

    public final Provider pushTokenProvider;

    public final javax.inject.Provider statsPluginProvider;

    public final Provider messagePluginProvider;

    public final javax.inject.Provider userIdPluginProvider;

    public final Provider instanceIdProvider;

    public final Provider debugProvider;

    public final javax.inject.Provider trackingNameHolderProvider;

    public final javax.inject.Provider downloadManagerProvider;

    public final javax.inject.Provider pluginProvider;

    public final javax.inject.Provider plugin2Provider;

    public final javax.inject.Provider messageBusProvider;

    /**
     * The argument order must match the constructor used by the dependency graph; each provider is
     * kept as given.
     */
    public ApiFactory(javax.inject.Provider messageBusProvider, Provider analyticsProvider, javax.inject.Provider coreStateProvider, javax.inject.Provider configHolderProvider, javax.inject.Provider eventPluginProvider, javax.inject.Provider trackingPluginProvider, Provider eventCollectorProvider, Provider settingsProvider, Provider pushTokenProvider, javax.inject.Provider statsPluginProvider, Provider messagePluginProvider, javax.inject.Provider userIdPluginProvider, Provider instanceIdProvider, Provider debugProvider, javax.inject.Provider trackingNameHolderProvider, javax.inject.Provider downloadManagerProvider, javax.inject.Provider pluginProvider, javax.inject.Provider plugin2Provider) {
        this.messageBusProvider = messageBusProvider;
        this.analyticsProvider = analyticsProvider;
        this.coreStateProvider = coreStateProvider;
        this.configHolderProvider = configHolderProvider;
        this.eventPluginProvider = eventPluginProvider;
        this.trackingPluginProvider = trackingPluginProvider;
        this.eventCollectorProvider = eventCollectorProvider;
        this.settingsProvider = settingsProvider;
        this.pushTokenProvider = pushTokenProvider;
        this.statsPluginProvider = statsPluginProvider;
        this.messagePluginProvider = messagePluginProvider;
        this.userIdPluginProvider = userIdPluginProvider;
        this.instanceIdProvider = instanceIdProvider;
        this.debugProvider = debugProvider;
        this.trackingNameHolderProvider = trackingNameHolderProvider;
        this.downloadManagerProvider = downloadManagerProvider;
        this.pluginProvider = pluginProvider;
        this.plugin2Provider = plugin2Provider;
    }
}
