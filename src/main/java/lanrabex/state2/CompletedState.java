/*
 * Terminal state of the notification flow: both resolveNextState and handleEvent ignore their
 * input and return COMPLETED, so once this state is reached, every later event leaves the flow
 * completed.
 */
package lanrabex.state2;

import android.os.Message;

import dagger.Lazy;

import lanrabex.dispatch.MessageType;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public final class CompletedState extends LogicState {

    /**
     * Passes COMPLETED as the state's own identifier, together with the shared data and lazy
     * providers, to LogicState.
     */
    public CompletedState(NotifyLogicData logicData,
                          Lazy busProvider,
                          Lazy apiSettings,
                          Lazy networkManager) {
        super(NotifyLogicStateEnum.COMPLETED, logicData, busProvider, apiSettings, networkManager);
    }

    @Override
    public final NotifyLogicStateEnum resolveNextState(NotifyLogicStateEnum state) {
        return NotifyLogicStateEnum.COMPLETED;
    }

    @Override
    public final NotifyLogicStateEnum handleEvent(MessageType messageType, Message msg) {
        return NotifyLogicStateEnum.COMPLETED;
    }
}
