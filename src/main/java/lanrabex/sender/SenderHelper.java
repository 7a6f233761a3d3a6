package lanrabex.sender;

import android.content.Context;
import android.os.Bundle;

import dagger.internal.Factory;

import java.util.List;

import javax.inject.Provider;

import lanrabex.component.Initializable;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

/**
 * Plugin that asks the push platforms' install referrer clients, once per installation, for the
 * referrer the app was installed from and hands it on as INSTALL_REFERRER_RECEIVED, which the
 * settings send to the server. It is its own provider.
 */
public final class SenderHelper implements Factory<SenderHelper>, Initializable {
    public final Provider contextProvider;
    public final Provider settingsProvider;
    public final Provider busProvider;
    public final Provider referrerClientsProvider;

    public SenderHelper(Provider contextProvider, Provider settingsProvider, Provider busProvider, Provider referrerClientsProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.busProvider = busProvider;
        this.referrerClientsProvider = referrerClientsProvider;
    }

    @Override
    public final SenderHelper get() {
        // get returns the plugin itself, so this provider never yields a second instance.
        return this;
    }

    @Override
    public final void initialize() {
        NotifyApiSettings settings = (NotifyApiSettings) settingsProvider.get();
        // Once a referrer has been sent, later starts ask no client at all.
        if (settings.isSentInstallReferrerInfo()) {
            return;
        }
        Context context = (Context) contextProvider.get();
        // The list holds one client per platform manager; a manager without a client gives null.
        for (Object client : (List) referrerClientsProvider.get()) {
            // Every client that answers calls onInstallReferrer, so with several platforms the
            // flag is set and a message posted once per answer.
            if (client != null) {
                ((PlatformInstallReferrerClient) client).requestInstallReferrer(context, this::onInstallReferrer);
            }
        }
    }

    /**
     * Called by a client with the referrer, which may be null. The sent flag is set before the
     * message is posted under "install_referrer".
     */
    public final void onInstallReferrer(String referrer) {
        Logger.debug("SenderHelper", "install referrer received: %s", referrer);
        ((NotifyApiSettings) settingsProvider.get()).markSentInstallReferrerInfo();
        Bundle payload = new Bundle();
        payload.putString("install_referrer", referrer);
        ((MessageDispatcher) busProvider.get()).post(MessageFactory.create(MessageType.INSTALL_REFERRER_RECEIVED, payload));
    }
}
