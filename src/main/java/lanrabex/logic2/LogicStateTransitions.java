/*
 * Static table that maps each logic state to a set of logic states, filled once in the static
 * initializer. It is an EnumMap, so get returns null for a state that was never put.
 */
package lanrabex.logic2;

import java.util.EnumMap;
import java.util.EnumSet;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

/**
 * Logic state transition table.
 */
public abstract class LogicStateTransitions {

    public static final EnumMap<NotifyLogicStateEnum, EnumSet<NotifyLogicStateEnum>> transitions =
            new EnumMap<>(NotifyLogicStateEnum.class);

    static {
        transitions.put(NotifyLogicStateEnum.INITIAL, EnumSet.of(NotifyLogicStateEnum.NOTIFIED));
        transitions.put(NotifyLogicStateEnum.PRE_SHOW, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitions.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT, EnumSet.of(NotifyLogicStateEnum.INITIAL));
        transitions.put(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, EnumSet.of(NotifyLogicStateEnum.INITIAL, NotifyLogicStateEnum.LANDED));
        transitions.put(NotifyLogicStateEnum.NOTIFIED, EnumSet.of(NotifyLogicStateEnum.WAITING_FOR_CONTENT, NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.LANDED));
        transitions.put(NotifyLogicStateEnum.LANDED, EnumSet.of(NotifyLogicStateEnum.PRE_SHOW, NotifyLogicStateEnum.NOTIFIED, NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT));
        // COMPLETED is paired with every state, itself included, unlike each other entry, which
        // lists one to three states.
        transitions.put(NotifyLogicStateEnum.COMPLETED, EnumSet.allOf(NotifyLogicStateEnum.class));
    }
}
