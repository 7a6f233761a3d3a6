/*
 * Decides when an in-app message may be shown by combining its trigger events, the per-message and
 * global show timeouts, a daily show window and a maximum tracking time. The constructor calls
 * applyMessage to load the stored event progress, trigger mode and maxTrackTime. startListening
 * then either tries to show at once when no trigger events are stored, or registers with the event
 * manager under the message's trigger event names. Each event received while the app is in the
 * foreground is recorded in eventsData, an update-data message is posted and tryShow runs; tryShow
 * posts a fire message when canShow passes, and canShow reschedules tryShow when a timeout is
 * still pending.
 */
package lanrabex.logic2;

import android.text.TextUtils;

import dagger.Lazy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.AppStateTracker;
import lanrabex.events.EventManager;
import lanrabex.events.EventNameListener;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import lanrabex.permission.NotifyUtils;
import lanrabex.state.LogicState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.RecipientScope;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public final class InAppEventsHandler implements EventNameListener {

    public final NotifyCore dispatcherProvider;
    public final Lazy appStateTracker;
    public final InAppShowParams showParams;
    public final Lazy eventManager;
    public final Lazy fireDispatcher;
    public final NotifyGcmMessage message;
    public final NotifyInAppLogicData logicData;
    public final LogicState logicContext;
    /**
     * Stored event progress for this message, taken from logicData; applyMessage and reset replace
     * it, so callers must not cache it.
     */
    public NotifyEventsHandlerData eventsData;

    /**
     * Non-null exactly while this handler is registered, and it is the same list given to
     * addListener, so removeListener gets matching names.
     */
    public ArrayList triggerEvents = null;
    public RecipientScope triggerMode;
    public long maxTrackTime;

    public InAppEventsHandler(NotifyInAppLogicData logicData,
                              LogicState logicContext,
                              NotifyGcmMessage message,
                              Lazy fireDispatcher,
                              NotifyCore dispatcherProvider,
                              Lazy eventManager,
                              Lazy appStateTracker,
                              InAppShowParams showParams) throws NotifyGcmMessage.IllegalContentException {
        this.logicData = logicData;
        this.message = message;
        this.fireDispatcher = fireDispatcher;
        this.logicContext = logicContext;
        this.dispatcherProvider = dispatcherProvider;
        this.eventManager = eventManager;
        this.appStateTracker = appStateTracker;
        this.showParams = showParams;

        // Must run before startListening or canShow, which read eventsData, triggerMode and
        // maxTrackTime; it throws if the message has no in-app content.
        applyMessage(message);
    }

    public void startListening() {
        // Drops an existing registration first so a repeated call does not add this listener
        // twice.
        if (triggerEvents != null) {
            stopListening();
        }

        // With no stored trigger events there is nothing to wait for, so no listener is registered
        // and triggerEvents stays null.
        if (eventsData.getEventsData().isEmpty()) {
            tryShow();
            return;
        }

        triggerEvents = new ArrayList();
        for (NotifyGcmMessage.InApp.TriggerEvent event : message.requireInApp().getTriggerEvents()) {
            triggerEvents.add(event.getName());
        }
        ((EventManager) eventManager.get()).addListener(triggerEvents, this);
        Logger.debug("NotifyInAppEventsHandler", "Start listening events %s", Arrays.toString(triggerEvents.toArray()));
    }

    public void stopListening() {
        if (triggerEvents == null) {
            return;
        }

        ((EventManager) eventManager.get()).removeListener(triggerEvents, this);
        Logger.debug("NotifyInAppEventsHandler", "Stop listening events %s", Arrays.toString(triggerEvents.toArray()));
        triggerEvents = null;
    }


    /**
     * Can show inapp?
     */
    public boolean canShow() {
        long now = System.currentTimeMillis();
        long lastShowByEvent = 0L;
        // lastShowByEvent becomes the latest timestamp plus timeout over all events, with a null
        // field counted as 0; events (1000, 500) and (2000, null) give max(1500, 2000) = 2000.
        for (NotifyInAppLogicEventData each : eventsData.getEventsData()) {
            long start;
            if (each.getTimestamp() == null) {
                start = 0;
            } else {
                start = each.getTimestamp();
            }
            long end = start + (each.getTimeout() == null ? 0 : each.getTimeout());
            if (end > lastShowByEvent) {
                lastShowByEvent = end;
            }
        }
        // A null next show time from the fire history counts as 0 below.
        Long lastShowByHandler = showParams.fireHandlerData.getNextShowTime(showParams.showCountPeriod, showParams.clock.currentTimeMillis());
        // Global bound is the app-wide last in-app show plus the global timeout, then raised to
        // this message's own last show plus its minimum show timeout.
        long lastShowByLogic = ((NotifyApiSettings) showParams.settingsLazy.get()).getLastShowInApp() + ((NotifyApiSettings) showParams.settingsLazy.get()).getInAppGlobalShowTimeout();
        lastShowByLogic = Math.max(showParams.fireHandlerData.getLastShowTime() + showParams.inAppDelay, lastShowByLogic);

        // The earliest allowed show is the latest of the three bounds: event 2000, history null
        // and logic 3000 give 3000, so at now = 2500 the remaining delay is 500 ms.
        long lastShowTime = Math.max(lastShowByEvent,
                Math.max(lastShowByHandler == null ? 0 : lastShowByHandler,
                        lastShowByLogic));

        long remainingDelay = lastShowTime - now;

        if (remainingDelay > 0) {
            Logger.debug("NotifyInAppEventsHandler", "Delay recheck inapp %s with timeout %s", message.getNotifyId(), remainingDelay);
            // recheck once the remaining delay has passed
            dispatcherProvider.getDispatcher().postDelayed(this::tryShow, remainingDelay);
            return false;
        }

        // The window is open by default and only enforced when both ends parse; both ends are
        // inclusive, and missing in-app content only logs and leaves it open.
        boolean inShowInterval = true;
        try {
            Long showStartTimeFrom = parseTime(message.requireInApp().getShowTimeStart());
            Long showEndTimeTo = parseTime(message.requireInApp().getShowTimeEnd());

            if (showStartTimeFrom != null && showEndTimeTo != null) {
                long nowTsDayTime = NotifyUtils.getTimeOfDay(new Date(now));
                if (nowTsDayTime < showStartTimeFrom || nowTsDayTime > showEndTimeTo) {
                    inShowInterval = false;
                }
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            Logger.info("NotifyInAppEventsHandler", "Failed getting show start/end time", e);
        }
        if (!inShowInterval) {
            Logger.info("NotifyInAppEventsHandler", "Failed to show inapp %s because time not in show interval", message.getNotifyId());
            return false;
        }

        // event empty - no wait
        if (eventsData.getEventsData().isEmpty()) {
            Logger.info("NotifyInAppEventsHandler", "Fire inapp %s because trigger events is empty", message.getNotifyId());
            return true;
        }

        // if in tracking mode longer than maxTrackTime
        if (now - eventsData.getTrackingStartTime() > maxTrackTime) {
            Logger.info("NotifyInAppEventsHandler", "Failed to show inapp %s because maxTrackTime exceeded", message.getNotifyId());
            return false;
        }

        // ANY needs one fired event and ALL needs every event; any other mode falls through to
        // false.
        if (triggerMode == RecipientScope.ANY && eventsData.isAnyEventFired()) {
            Logger.info("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because at least one event fired", message.getNotifyId(), triggerMode);
            return true;
        }

        if (triggerMode == RecipientScope.ALL && eventsData.isAllEventsFired()) {
            Logger.info("NotifyInAppEventsHandler", "Fire inapp %s in mode %s because all event fired", message.getNotifyId(), triggerMode);
            return true;
        }

        // Required events have not fired yet; the next handled event calls tryShow again.
        return false;
    }

    // Parses an "HH:mm" time of day; null when missing or malformed.
    private static Long parseTime(String time) {
        if (time == null || TextUtils.isEmpty(time)) {
            return null;
        }
        DateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Date date = format.parse(time);
            if (date == null) {
                return null;
            }
            return NotifyUtils.getTimeOfDay(date);
        } catch (ParseException e) {
            Logger.error("Utils", "Error parse time %s", time, e);
            return null;
        }
    }

    public void reset() {
        try {
            Logger.info("NotifyInAppEventsHandler", "Reset event for %s inapp", message.getNotifyId());
            // Stops listening before eventsData is replaced so removeListener still receives the
            // names that were registered.
            stopListening();
            logicData.resetEvents(false);
            eventsData = logicData.getEventsHandlerData();
            sendUpdateData();
            // May call tryShow immediately when the reset leaves no stored trigger events.
            startListening();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ErrorLogger.log("NotifyInAppEventsHandler", e, "Wrong message %s", e);
        }
    }

    @Override
    public void handleEventWithName(String name, String data, Long timestamp) {
        // Events that arrive while the session is in the background are dropped without touching
        // the stored progress.
        if (!((AppStateTracker) appStateTracker.get()).session.foreground) {
            return;
        }

        // session stays null unless the message tracks a single session; handleEvent receives it
        // and throws WrongSessionException, which the catch below treats as a session change.
        String session = null;
        try {
            if (message.requireInApp().isTrackSingleSession()) {
                session = ((AppStateTracker) appStateTracker.get()).session.getSessionId();
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ErrorLogger.log("NotifyInAppEventsHandler", "Failed get inapp in NotifyInAppEventsHandler", e);
        }
        try {
            eventsData.handleEvent(name, data, timestamp, session);
        } catch (NotifyEventsHandlerData.WrongSessionException e) {
            Logger.debug("NotifyInAppEventsHandler", "Drop inapp %s event stats, because session changed", message.getNotifyId());
            reset();
            // The event is replayed after reset so it counts toward the new session; the early
            // return keeps sendUpdateData and tryShow from running twice.
            handleEventWithName(name, data, timestamp);
            return;
        }
        // Posts an update keyed by the logic data's key, then checks whether the new progress
        // allows a show.
        sendUpdateData();
        tryShow();
    }

    public void applyMessage(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        eventsData = logicData.getEventsHandlerData();

        triggerMode = message.requireInApp().getTriggerMode();

        Long maxTrackTimeFromMsg = message.requireInApp().getMaxTrackTime();

        // Null, 0 or any negative value such as -5 becomes 3,600,000 ms; positive values are used
        // as given.
        maxTrackTime = maxTrackTimeFromMsg == null || maxTrackTimeFromMsg <= 0
                ? 60 * 60 * 1000 //default is one hour
                : maxTrackTimeFromMsg;
    }

    /**
     * Only posts a fire message carrying the notify id; whatever handles
     * NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE performs the show.
     */
    public void tryShow() {
        if (canShow()) {
            Logger.debug("NotifyInAppEventsHandler", "Report complete inapp events %s. Trigger mode: %s", message.getNotifyId(), triggerMode);
            ((MessageDispatcher) fireDispatcher.get()).post(MessageFactory.create(MessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, message.getNotifyId()));
        }
    }

    private void sendUpdateData() {
        Lazy dispatcher = logicContext.busProvider;
        // With no bus provider the progress update is skipped.
        if (dispatcher != null) {
            ((MessageDispatcher) dispatcher.get()).post(MessageFactory.create(MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, logicContext.data.getKey()));
        }
    }
}
