package lanrabex.factory;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.component.NotifyCore;
import lanrabex.events.AppStateTracker;
import lanrabex.inapp.InitialState;
import lanrabex.inapp.LandedState;
import lanrabex.inapp.WaitingState;
import lanrabex.state.LogicState;
import lanrabex.state2.CompletedState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * States of an in-app message: received, waiting for its content and trigger events, landed and
 * done.
 */
public final class InAppLogicStateFactory extends LogicStateFactory {
    @Inject
    public NotifyCore core;
    @Inject
    public Lazy<AppStateTracker> appStateTracker;

    public InAppLogicStateFactory(NotifyApiComponent apiComponent) {
        // Fills this factory's fields and the inherited ones before any state is built.
        apiComponent.inject(this);
    }

    @Override
    public LogicState getLogicStateFromName(NotifyLogicStateEnum state, NotifyLogicData data) {
        // PRE_SHOW, WAITING_FOR_CONTENT and NOTIFIED reach the default and throw.
        switch (state) {
            case INITIAL:
                return new InitialState(data, busProvider, notifyService, networkManager);
            case WAITING_FOR_CONTENT_AND_EVENT:
                // The only state given the core. The tracker stays lazy until the state first uses
                // it.
                return new WaitingState(data, busProvider, core, appStateTracker, eventManager, imageDownloadManager,
                        notifyService, networkManager);
            case LANDED:
                return new LandedState(data, context, busProvider, appStateTracker, eventManager, requestSender,
                        requestFactory, notifyService, networkManager);
            case COMPLETED:
                return new CompletedState(data, busProvider, notifyService, networkManager);
            default:
                throw new IllegalArgumentException("In-app has no state " + state);
        }
    }
}
