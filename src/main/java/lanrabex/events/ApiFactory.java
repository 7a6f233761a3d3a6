/*
 * Dagger factory that assembles a NotificationApiImpl from eighteen providers. Four of them, the
 * message dispatcher, the NotifyCore, the CoreState and the TrackingNameHolder, are fetched
 * immediately on each get call. The other fourteen are wrapped in DoubleCheck.lazy, so their
 * providers are not touched until the API first asks for them and are then cached per wrapper.
 * Each get call builds a new instance.
 */
package lanrabex.events;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.CoreState;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.tracking.TrackingNameHolder;
import ru.pelraro.lanrabex.api.NotificationApiImpl;

public final class ApiFactory implements Factory {
    @Override
    public final Object get() {
        // Arguments are positional and the providers are untyped, so their order must match
        // NotificationApiImpl's constructor exactly; a swap surfaces as a ClassCastException for
        // the eager four, or only when the wrong object is first used for the lazy ones.
        return new NotificationApiImpl((MessageDispatcher) messageBusProvider.get(), (NotifyCore) analyticsProvider.get(), (CoreState) coreStateProvider.get(), DoubleCheck.lazy(applicationEnvironmentProvider), DoubleCheck.lazy(appStateTrackerProvider), DoubleCheck.lazy(requestSenderProvider), DoubleCheck.lazy(eventCollectorProvider), DoubleCheck.lazy(settingsProvider), DoubleCheck.lazy(pushTokenProvider), DoubleCheck.lazy(eventsStorageProvider), DoubleCheck.lazy(gcmServiceProvider), DoubleCheck.lazy(networkManagerProvider), DoubleCheck.lazy(notifyManagerProvider), DoubleCheck.lazy(imageDownloadManagerProvider), (TrackingNameHolder) trackingNameHolderProvider.get(), DoubleCheck.lazy(componentCallbacksProvider), DoubleCheck.lazy(senderHelperProvider), DoubleCheck.lazy(userPropertyManagerProvider));
    }

    /**
     * The value from this provider is cast to NotifyCore, not to any analytics type.
     */
    public final Provider analyticsProvider;

    public final Provider coreStateProvider;

    public final Provider applicationEnvironmentProvider;

    public final Provider appStateTrackerProvider;

    public final Provider requestSenderProvider;

    public final Provider eventCollectorProvider;

    public final Provider settingsProvider;

    public final Provider pushTokenProvider;

    public final Provider eventsStorageProvider;

    public final Provider gcmServiceProvider;

    public final Provider networkManagerProvider;

    public final Provider notifyManagerProvider;

    public final Provider imageDownloadManagerProvider;

    /**
     * Resolved eagerly and cast to TrackingNameHolder, unlike its neighbours, which are passed as
     * lazy wrappers.
     */
    public final Provider trackingNameHolderProvider;

    public final Provider componentCallbacksProvider;

    public final Provider senderHelperProvider;

    public final Provider userPropertyManagerProvider;

    public final Provider messageBusProvider;

    /**
     * The message bus provider comes first here although its field is declared last; only this
     * parameter order matters to callers.
     */
    public ApiFactory(Provider messageBusProvider, Provider analyticsProvider, Provider coreStateProvider, Provider applicationEnvironmentProvider, Provider appStateTrackerProvider, Provider requestSenderProvider, Provider eventCollectorProvider, Provider settingsProvider, Provider pushTokenProvider, Provider eventsStorageProvider, Provider gcmServiceProvider, Provider networkManagerProvider, Provider notifyManagerProvider, Provider imageDownloadManagerProvider, Provider trackingNameHolderProvider, Provider componentCallbacksProvider, Provider senderHelperProvider, Provider userPropertyManagerProvider) {
        this.messageBusProvider = messageBusProvider;
        this.analyticsProvider = analyticsProvider;
        this.coreStateProvider = coreStateProvider;
        this.applicationEnvironmentProvider = applicationEnvironmentProvider;
        this.appStateTrackerProvider = appStateTrackerProvider;
        this.requestSenderProvider = requestSenderProvider;
        this.eventCollectorProvider = eventCollectorProvider;
        this.settingsProvider = settingsProvider;
        this.pushTokenProvider = pushTokenProvider;
        this.eventsStorageProvider = eventsStorageProvider;
        this.gcmServiceProvider = gcmServiceProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.notifyManagerProvider = notifyManagerProvider;
        this.imageDownloadManagerProvider = imageDownloadManagerProvider;
        this.trackingNameHolderProvider = trackingNameHolderProvider;
        this.componentCallbacksProvider = componentCallbacksProvider;
        this.senderHelperProvider = senderHelperProvider;
        this.userPropertyManagerProvider = userPropertyManagerProvider;
    }
}
