/*
 * Implements dagger's Factory contract, so each get() builds a new InAppManager. The message
 * dispatcher, CoreState, key-value store and API component are resolved from their providers at
 * once. The request sender, request factory, API settings, event manager and app state tracker are
 * wrapped with DoubleCheck.lazy instead. Each of those is fetched from its provider only on the
 * manager's first use and then reused by that manager.
 */
package lanrabex.banner;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.api.ApiRequestFactory;
import lanrabex.component.CoreState;
import lanrabex.context.RequestSender;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.events.AppStateTracker;
import lanrabex.events.EventManager;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;

public final class InAppManagerFactory implements Factory<InAppManager> {

    /**
     * Providers are only stored here and are not called until get().
     */
    public final Provider<MessageDispatcher> messageBusProvider;
    public final Provider<RequestSender> requestSenderProvider;
    public final Provider<ApiRequestFactory> inAppApiProvider;
    public final Provider<NotifyApiSettings> apiSettingsProvider;
    public final Provider<EventManager> analyticsProvider;
    public final Provider<AppStateTracker> appStateTrackerProvider;
    public final Provider<CoreState> settingsProvider;
    public final Provider<KeyValueStore> storageDependencyProvider;
    public final Provider<NotifyApiComponent> apiComponentProvider;

    public InAppManagerFactory(Provider<MessageDispatcher> messageBusProvider,
                               Provider<RequestSender> requestSenderProvider,
                               Provider<ApiRequestFactory> inAppApiProvider,
                               Provider<NotifyApiSettings> apiSettingsProvider,
                               Provider<EventManager> analyticsProvider,
                               Provider<AppStateTracker> appStateTrackerProvider,
                               Provider<CoreState> settingsProvider,
                               Provider<KeyValueStore> storageDependencyProvider,
                               Provider<NotifyApiComponent> apiComponentProvider) {
        this.messageBusProvider = messageBusProvider;
        this.requestSenderProvider = requestSenderProvider;
        this.inAppApiProvider = inAppApiProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.analyticsProvider = analyticsProvider;
        this.appStateTrackerProvider = appStateTrackerProvider;
        this.settingsProvider = settingsProvider;
        this.storageDependencyProvider = storageDependencyProvider;
        this.apiComponentProvider = apiComponentProvider;
    }

    @Override
    public final InAppManager get() {
        MessageDispatcher messageBus = this.messageBusProvider.get();
        // New Lazy wrappers are made on every get(), so two managers built by this factory do not
        // share a cached lazy instance.
        Lazy<RequestSender> requestSender = DoubleCheck.lazy(this.requestSenderProvider);
        Lazy<ApiRequestFactory> inAppApiProvider = DoubleCheck.lazy(this.inAppApiProvider);
        Lazy<NotifyApiSettings> apiSettingsProvider = DoubleCheck.lazy(this.apiSettingsProvider);
        Lazy<EventManager> analyticsProvider = DoubleCheck.lazy(this.analyticsProvider);
        Lazy<AppStateTracker> appStateTracker = DoubleCheck.lazy(this.appStateTrackerProvider);
        CoreState settings = this.settingsProvider.get();
        // The store is passed to the constructor, which builds the manager's InAppObjectsTable
        // from it.
        KeyValueStore storageDependency = this.storageDependencyProvider.get();
        NotifyApiComponent apiComponent = this.apiComponentProvider.get();

        // The argument order must match the InAppManager constructor, where requestSender comes
        // before the request factory.
        return new InAppManager(messageBus, requestSender, inAppApiProvider, apiSettingsProvider, analyticsProvider, appStateTracker, settings, storageDependency, apiComponent);
    }
}
