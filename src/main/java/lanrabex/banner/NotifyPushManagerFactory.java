/*
 * Builds a NotifyPushManager on each get() from the values its providers return at that call. The
 * EventStorage provider is not called here; DoubleCheck.lazy wraps it so it is fetched on first
 * use and then reused by that manager.
 */
package lanrabex.banner;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.CoreState;
import lanrabex.data.KeyValueStore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.events.EventStorage;

import ru.pelraro.lanrabex.api.NotifyApiComponent;

public final class NotifyPushManagerFactory implements Factory<NotifyPushManager> {

    public final Provider<MessageDispatcher> handlerProvider;
    public final Provider<KeyValueStore> storageProvider;
    public final Provider<CoreState> settingsProvider;
    public final Provider<NotifyApiComponent> apiComponentProvider;
    public final Provider<EventStorage> eventStorageProvider;

    public NotifyPushManagerFactory(Provider<MessageDispatcher> handlerProvider,
                                    Provider<KeyValueStore> storageProvider,
                                    Provider<CoreState> settingsProvider,
                                    Factory<NotifyApiComponent> apiComponentProvider,
                                    Provider<EventStorage> eventStorageProvider) {
        this.handlerProvider = handlerProvider;
        this.storageProvider = storageProvider;
        this.settingsProvider = settingsProvider;
        // A dagger Factory is also a Provider, so it fills the Provider field directly.
        this.apiComponentProvider = apiComponentProvider;
        this.eventStorageProvider = eventStorageProvider;
    }

    @Override
    public NotifyPushManager get() {
        // No caching here: each call yields a new manager with its own logics map.
        return new NotifyPushManager(
                handlerProvider.get(),
                storageProvider.get(),
                settingsProvider.get(),
                apiComponentProvider.get(),
                DoubleCheck.lazy(eventStorageProvider)
        );
    }
}
