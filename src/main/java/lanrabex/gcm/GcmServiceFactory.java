/*
 * Assembles a NotifyGcmHandler from the message dispatcher, event storage and four untyped
 * dependencies, resolving the first two immediately and deferring the rest behind memoizing
 * lazies.
 */
package lanrabex.gcm;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.dispatch.MessageDispatcher;
import lanrabex.events.AppConfig;
import lanrabex.events.EventStorage;

import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;

public final class GcmServiceFactory implements Factory<NotifyGcmHandler> {
    public final Provider<MessageDispatcher> messageBusProvider;
    public final Provider<AppConfig> appConfigProvider;
    public final Provider<EventStorage> eventStorageProvider;
    /**
     * The four raw providers are matched purely by position in the constructor, so swapping two of
     * them still compiles and hands the handler the wrong dependency.
     */
    public final Provider instanceIdProvider;
    public final Provider apiSettingsProvider;
    public final Provider requestSenderProvider;
    public final Provider receivedIdsProvider;

    public GcmServiceFactory(Provider<MessageDispatcher> messageBusProvider, Provider<AppConfig> appConfigProvider,
                             Provider<EventStorage> eventStorageProvider, Provider instanceIdProvider,
                             Provider apiSettingsProvider, Provider requestSenderProvider,
                             Provider receivedIdsProvider) {
        this.messageBusProvider = messageBusProvider;
        this.appConfigProvider = appConfigProvider;
        this.eventStorageProvider = eventStorageProvider;
        this.instanceIdProvider = instanceIdProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.requestSenderProvider = requestSenderProvider;
        this.receivedIdsProvider = receivedIdsProvider;
    }

    @Override
    public NotifyGcmHandler get() {
        // Provider calls happen in this order: dispatcher, app config, event storage; the lazies
        // below call nothing until the handler first uses them.
        MessageDispatcher messageBus = this.messageBusProvider.get();
        // The app config is obtained but not passed to the handler
        this.appConfigProvider.get();
        return new NotifyGcmHandler(
                messageBus,
                this.eventStorageProvider.get(),
                DoubleCheck.lazy(this.instanceIdProvider),
                DoubleCheck.lazy(this.apiSettingsProvider),
                DoubleCheck.lazy(this.requestSenderProvider),
                DoubleCheck.lazy(this.receivedIdsProvider)
        );
    }
}
