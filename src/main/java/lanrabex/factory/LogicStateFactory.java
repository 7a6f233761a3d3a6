package lanrabex.factory;

import android.content.Context;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.api.ApiRequestFactory;
import lanrabex.context.RequestSender;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.events.EventStorage;
import lanrabex.image.ImageDownloadManager;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Builds the state object of a logic for a state value, from the parts the component injects into
 * each kind of factory.
 */
public abstract class LogicStateFactory {
    /**
     * These fields stay empty until a subclass constructor calls inject. A Lazy field is created
     * on its first get, so a state that never uses it does not create it.
     */
    @Inject
    public Lazy<MessageDispatcher> busProvider;
    @Inject
    public Lazy<EventStorage> eventManager;
    @Inject
    public ImageDownloadManager imageDownloadManager;
    @Inject
    public Lazy<NotifyApiSettings> notifyService;
    @Inject
    public Context context;
    @Inject
    public RequestSender requestSender;
    @Inject
    public ApiRequestFactory requestFactory;
    @Inject
    public Lazy<NetworkManager> networkManager;

    /**
     * Throws IllegalArgumentException for a state this kind of message does not have.
     */
    public abstract LogicState getLogicStateFromName(NotifyLogicStateEnum state, NotifyLogicData data);
}
