package lanrabex.state;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.dispatch.MessageDispatcher;
import lanrabex.notifications.NotificationBarManager;

/**
 * Dagger factory of the notification manager that the push states show and cancel notifications
 * with. The core and the request module it is given are not needed to build it.
 */
public final class NotificationBarManagerFactory implements Factory<NotificationBarManager> {
    public final Provider<Context> contextProvider;
    public final Provider<MessageDispatcher> busProvider;

    /**
     * coreProvider and requestFactoryProvider are accepted to match the binding but not kept; the
     * manager needs only the context and the bus.
     */
    public NotificationBarManagerFactory(Provider<Context> contextProvider,
                                     Provider<MessageDispatcher> busProvider,
                                     Provider coreProvider,
                                     Provider requestFactoryProvider) {
        this.contextProvider = contextProvider;
        this.busProvider = busProvider;
    }

    @Override
    public NotificationBarManager get() {
        // Every call builds a new manager; nothing is cached here.
        return new NotificationBarManager(contextProvider.get(), busProvider.get());
    }
}
