/*
 * Drives one notify message through a state machine by sending messages through the dispatcher
 * queue. initialize queues a NOTIFY_STATE_SWITCH for the saved state, and handleMessage runs
 * switchState for it. Any other message type is re-queued, wrapped as
 * NOTIFY_STATE_DELAYED_MESSAGE, and later offered to the current LogicState, whose answer may
 * queue another switch. switchState checks the transition table, builds and enters the new state,
 * saves it and records a statistics event. Every failure ends in markCompleted, which forces
 * COMPLETED and asks for a data update.
 */
package lanrabex.logic;

import android.os.Message;
import android.text.TextUtils;

import dagger.Lazy;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.ComponentMessageRouter;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import lanrabex.events.EventStorage;
import lanrabex.factory.LogicStateFactory;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import lanrabex.state.LogicState;
import lanrabex.logic2.LogicStateTransitions;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.helpers.StateSwitchValidator;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public abstract class BaseNotifyLogic {
    /**
     * Builds the LogicState object for a given enum value; each subclass supplies its own factory.
     */
    public final LogicStateFactory stateFactory;

    /**
     * The dispatcher that carries every switch and delayed message; these Lazy fields are filled
     * by inject in the constructor.
     */
    @Inject
    public Lazy<NotifyCore> dispatcherProvider;
    @Inject
    public Lazy<EventStorage> statisticsProvider;
    @Inject
    public Lazy<MessageDispatcher> eventQueueProvider;

    /**
     * Holds the message key, the message itself and its saved state; switchState and markCompleted
     * both write that state.
     */
    public final NotifyLogicData logicData;
    /**
     * Stays null until the first switchState, which therefore skips the transition check.
     */
    public LogicState currentState = null;

    /**
     * Set by handleMessage before switchState and cleared in its finally block, so two switches
     * cannot overlap.
     */
    public final AtomicBoolean stateSwitching = new AtomicBoolean(false);

    public BaseNotifyLogic(LogicStateFactory factory,
                           NotifyLogicData notifyLogicData,
                           NotifyApiComponent apiComponent) {
        this.stateFactory = factory;
        this.logicData = notifyLogicData;
        apiComponent.inject(this);
    }

    /**
     * Restarts from the saved state; because currentState is still null, that first switch is
     * accepted without a table check.
     */
    public final void initialize() {
        Logger.info("BaseNotifyLogic", "Initialize message %s with state %s",
                logicData.getKey(), logicData.getState());
        dispatcherProvider.get().getDispatcher().sendMessage(
                MessageFactory.create(MessageType.NOTIFY_STATE_SWITCH, logicData.getKey(), logicData.getState())
        );
    }

    /**
     * Returns true when the message was handled or re-queued. Returns false for a wrong key, or
     * for a delayed event that changes nothing.
     */
    public final boolean handleMessage(Message msg) {
        final MessageType messageType = MessageFactory.getType(msg, "BaseNotifyLogic");
        if (messageType == MessageType.NOTIFY_STATE_SWITCH) {
            final String msgId = (String) MessageFactory.getPayload(msg, 0);
            // Switch messages carry the key as payload 0 and the target state as payload 1; a
            // switch for another key is refused.
            final boolean isCurrentMessage = TextUtils.equals(logicData.getKey(), msgId);
            if (!isCurrentMessage) {
                ErrorLogger.logError("BaseNotifyLogic",
                        "Invalid id for state switch", new RuntimeException());
                return false;
            }

            final NotifyLogicStateEnum nextState = (NotifyLogicStateEnum) MessageFactory.getPayload(msg, 1);
            // If a switch is already running, this one is skipped and the message is forced to
            // COMPLETED.
            if (!stateSwitching.compareAndSet(false, true)) {
                markCompleted();
                ErrorLogger.logError("BaseNotifyLogic",
                        "Message already in switching state", new RuntimeException());
                return true;
            }

            try {
                switchState(nextState);
            } catch (StateSwitchValidator.StateInvalidException e) {
                markCompleted();
                ErrorLogger.logError("BaseNotifyLogic", e, "Invalid state switching to %s", nextState);
            } catch (Exception e) {
                final Object currentState = this.currentState == null ? "null" : this.currentState.state;
                Logger.debug("BaseNotifyLogic", e,
                        "Failed to set state %s (%s)", currentState, logicData.getMessage());
                markCompleted();
                ErrorLogger.logError("BaseNotifyLogic", e, "Failed set state %s", nextState);
                ((EventManager) statisticsProvider.get()).collectEvent("NotifyMessageErrorType", "InitError", null,
                        logicData.getMessage().getMetadataJson(), 1);
            } finally {
                // The flag should still be true here; if something already reset it, the message
                // is completed as a failure.
                if (!stateSwitching.compareAndSet(true, false)) {
                    markCompleted();
                    ErrorLogger.logError("BaseNotifyLogic",
                            "Someone has already switched state to false", new RuntimeException());
                }
            }
            return true;
        }

        if (messageType == MessageType.NOTIFY_STATE_DELAYED_MESSAGE) {
            // Payload 1 of a delayed message is the wrapped original message.
            final Message delayedMessage = (Message) MessageFactory.getPayload(msg, 1);
            final MessageType delayedType = MessageFactory.getType(delayedMessage, "BaseNotifyLogic");
            Logger.debug("BaseNotifyLogic", "Handle delay message %s", delayedType);
            final NotifyLogicStateEnum state;
            // A switch is queued only if a state exists, it returns a non-null state and that
            // state differs from the current one; otherwise the event is dropped.
            if (currentState != null
                    && (state = currentState.handleEvent(delayedType, delayedMessage)) != null
                    && state != currentState.state) {
                Logger.debug("BaseNotifyLogic",
                        "An intention has occurred to change the state to %s from %s for %s "
                                + "(source: handleMessage)", state, currentState.state, logicData.getKey());
                dispatcherProvider.get().getDispatcher().sendMessage(
                        MessageFactory.create(MessageType.NOTIFY_STATE_SWITCH, logicData.getKey(), state)
                );
                return true;
            }

            return false;
        } else {
            Logger.debug("BaseNotifyLogic", "Delay message %s", messageType);
            // Only what and obj are copied into a fresh Message, which goes back through the queue
            // and reaches the current state on a later pass.
            final Message delayedMessage = Message.obtain();
            delayedMessage.what = msg.what;
            delayedMessage.obj = msg.obj;
            dispatcherProvider.get().getDispatcher().sendMessage(
                    MessageFactory.create(MessageType.NOTIFY_STATE_DELAYED_MESSAGE, logicData.getKey(), delayedMessage)
            );
            return true;
        }
    }

    /**
     * Called from handleMessage while stateSwitching is set. Asking for the current state returns
     * at once, with no event and no data update.
     */
    public final void switchState(NotifyLogicStateEnum stateEnum) throws Exception {
        if (currentState != null && stateEnum == currentState.state) {
            return;
        }

        if (currentState != null) {
            if (currentState.state != null) {
                final NotifyLogicStateEnum oldState = currentState.state;
                // The table is keyed by the target state and lists the states allowed before it.
                // For example, going from A to B needs A in transitions.get(B); otherwise
                // StateInvalidException is thrown.
                EnumSet<NotifyLogicStateEnum> transitions = LogicStateTransitions.transitions.get(stateEnum);
                if (transitions == null) {
                    throw new StateSwitchValidator.StateInvalidException(
                            String.format(Locale.US, "Not found state %s in rules", stateEnum));
                } else if (!transitions.contains(oldState)) {
                    throw new StateSwitchValidator.StateInvalidException(
                            String.format(Locale.US, "Invalid state switching from %s to %s", oldState, stateEnum));
                }
            }
        }

        final LogicState oldState = currentState;
        currentState = stateFactory.getLogicStateFromName(stateEnum, logicData);
        // The new state is entered as soon as it replaces the old one.
        currentState.onEnter();
        // The state is saved only after onEnter returns, so if onEnter throws, logicData keeps the
        // old state until markCompleted overwrites it.
        logicData.setState(stateEnum);
        ((EventManager) statisticsProvider.get()).collectEvent("NotifyMessageStateChanged", stateEnum.toString(),
                currentState.buildDebugProps(), logicData.getMessage().getMetadataJson(),
                currentState.getBackgroundPriority());

        final NotifyLogicStateEnum oldStateEnum = oldState == null ? null : oldState.state;
        Logger.debug("BaseNotifyLogic", "Switch state for %s from %s to %s",
                logicData.getKey(), oldStateEnum, currentState.state);
        // The new state may ask for a follow-up state, based on the state it came from.
        final NotifyLogicStateEnum transitionTo = currentState.resolveNextState(oldStateEnum);
        final LogicState newState = currentState;
        // Let the manager refresh the stored data of this message
        if (newState.busProvider != null) {
            ((ComponentMessageRouter) newState.busProvider.get()).post(MessageFactory.create(
                    MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, newState.data.getKey()));
        }
        // An answer equal to the previous state ends the chain; on a first switch the previous
        // state is null, so a null answer also stops here.
        if (transitionTo == oldStateEnum) {
            return;
        }

        Logger.debug("BaseNotifyLogic", "An intention has occurred to change the state "
                        + "to %s from %s for %s (source: init)",
                transitionTo, oldStateEnum, logicData.getKey());
        // The follow-up is queued rather than run here, so it is handled after stateSwitching has
        // been cleared.
        dispatcherProvider.get().getDispatcher().sendMessage(
                MessageFactory.create(MessageType.NOTIFY_STATE_SWITCH, logicData.getKey(), transitionTo)
        );
    }

    /**
     * Writes COMPLETED directly, so there is no table check, onEnter or state event. It then posts
     * a data update on the event queue, not on the state's bus.
     */
    public final void markCompleted() {
        logicData.setState(NotifyLogicStateEnum.COMPLETED);
        eventQueueProvider.get().post(
                MessageFactory.create(MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, logicData.getKey()));
    }
}
