package lanrabex.factory;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.component.AlarmScheduler;
import lanrabex.events.AppStateTracker;
import lanrabex.notifications.NotificationBarManager;
import lanrabex.state.LogicState;
import lanrabex.state2.CompletedState;
import lanrabex.state3.InitialState;
import lanrabex.state3.LandedState;
import lanrabex.state3.PreShowState;
import lanrabex.state3.PushNotifiedState;
import lanrabex.state3.WaitingForContentState;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * States of a push notification: received, shown at once or after its content, landed and done.
 */
public final class PushLogicStateFactory extends LogicStateFactory {
    @Inject
    public Lazy<NotificationBarManager> notificationManager;
    @Inject
    public Lazy<AlarmScheduler> alarmManager;
    @Inject
    public AppStateTracker appStateTracker;

    public PushLogicStateFactory(NotifyApiComponent apiComponent) {
        // Fills this factory's fields and the inherited ones before any state is built.
        apiComponent.inject(this);
    }

    @Override
    public LogicState getLogicStateFromName(NotifyLogicStateEnum state, NotifyLogicData data) {
        // Of the states in the transition table, only WAITING_FOR_CONTENT_AND_EVENT reaches the
        // default and throws.
        switch (state) {
            case INITIAL:
                return new InitialState(data, busProvider, notifyService, eventManager, notificationManager, networkManager);
            case PRE_SHOW:
                // PRE_SHOW and NOTIFIED take the tracker directly, as injected, not through a lazy
                // wrapper.
                return new PreShowState(data, busProvider, notifyService, eventManager, notificationManager, appStateTracker,
                        context, imageDownloadManager, requestSender, requestFactory, networkManager);
            case WAITING_FOR_CONTENT:
                // The only state given the alarm scheduler.
                return new WaitingForContentState(data, imageDownloadManager, busProvider, notifyService, eventManager,
                        notificationManager, alarmManager, networkManager);
            case NOTIFIED:
                // The only state given its own state value when it is built.
                return new PushNotifiedState(NotifyLogicStateEnum.NOTIFIED, data, busProvider, notifyService, eventManager,
                        notificationManager, appStateTracker, context, imageDownloadManager, requestSender, requestFactory, networkManager);
            case LANDED:
                // Uses the push LandedState from state3, not the in-app one.
                return new LandedState(data, busProvider, eventManager, requestSender, requestFactory, context,
                        notifyService, networkManager);
            case COMPLETED:
                return new CompletedState(data, busProvider, notifyService, networkManager);
            default:
                throw new IllegalArgumentException("Push has no state " + state);
        }
    }
}
