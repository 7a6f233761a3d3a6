package lanrabex.common;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.NotifyCore;
import lanrabex.component.ContextFactory;
import lanrabex.events.NotifyCoreProvider;

public final class ChannelSetupFactory implements Factory {
    public final Provider managerProvider;
    public final Provider setupContextProvider;

    /**
     * The event sink provider fills the analytics slot and the context factory fills the context
     * slot.
     */
    public ChannelSetupFactory(NotifyCoreProvider eventSinkProvider, ContextFactory contextFactory) {
        this.managerProvider = eventSinkProvider;
        this.setupContextProvider = contextFactory;
    }

    @Override
    public final Object get() {
        // Both dependencies are fetched eagerly, and each get call returns a new ChannelSetup.
        NotifyCore analytics = (NotifyCore) managerProvider.get();
        Context context = (Context) setupContextProvider.get();
        return new ChannelSetup(analytics, context);
    }
}
