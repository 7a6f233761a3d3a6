package lanrabex.inapp;

import android.os.Message;

import dagger.Lazy;

import lanrabex.dispatch.MessageType;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Entry state of the in-app and banner logics: every event and every resolution moves straight on
 * to waiting for content and event, so nothing is handled here.
 */
public final class InitialState extends LogicState {

    public InitialState(NotifyLogicData data, Lazy busProvider, Lazy apiSettings, Lazy networkManager) {
        super(NotifyLogicStateEnum.INITIAL, data, busProvider, apiSettings, networkManager);
    }

    @Override
    public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message message) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum from) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
