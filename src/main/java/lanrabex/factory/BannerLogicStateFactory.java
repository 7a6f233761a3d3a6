package lanrabex.factory;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.banner.BannerLandedState;
import lanrabex.banner.BannerWaitingState;
import lanrabex.events.AppStateTracker;
import lanrabex.inapp.InitialState;
import lanrabex.state.LogicState;
import lanrabex.state2.CompletedState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * States of a banner: received, waiting for its content, landed (shown by the banner view) and
 * done once its icon was used.
 */
public final class BannerLogicStateFactory extends LogicStateFactory {
    @Inject
    public Lazy<AppStateTracker> appStateTracker;

    public BannerLogicStateFactory(NotifyApiComponent apiComponent) {
        // Fills this factory's fields and the inherited ones before any state is built.
        apiComponent.inject(this);
    }

    @Override
    public LogicState getLogicStateFromName(NotifyLogicStateEnum state, NotifyLogicData data) {
        // PRE_SHOW, WAITING_FOR_CONTENT and NOTIFIED reach the default and throw.
        switch (state) {
            case INITIAL:
                // Uses the same InitialState class as in-app messages.
                return new InitialState(data, busProvider, notifyService, networkManager);
            case WAITING_FOR_CONTENT_AND_EVENT:
                return new BannerWaitingState(data, busProvider, imageDownloadManager, notifyService, networkManager);
            case LANDED:
                // Unlike the waiting state, this one gets the request sender, the request factory
                // and the context.
                return new BannerLandedState(data, busProvider, eventManager, requestSender, requestFactory, context,
                        notifyService, networkManager);
            case COMPLETED:
                return new CompletedState(data, busProvider, notifyService, networkManager);
            default:
                throw new IllegalArgumentException("Banner has no state " + state);
        }
    }
}
