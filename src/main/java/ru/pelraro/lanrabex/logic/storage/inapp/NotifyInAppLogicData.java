package ru.pelraro.lanrabex.logic.storage.inapp;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Logic data of an in-app message: the session it was loaded in, its trigger event progress and
 * its show history. Progress and history carry over from the previous copy of the same in-app;
 * the state starts anew.
 */
public final class NotifyInAppLogicData extends NotifyLogicData {

    public String savedSessionId;
    public boolean removed;
    public NotifyEventsHandlerData eventsHandlerData;
    public NotifyFireHandlerData fireHandlerData;

    public NotifyInAppLogicData(NotifyGcmMessage message, NotifyInAppLogicData previous, String sessionId) {
        super(message);
        // The session is always the one given now, never the previous copy's.
        this.savedSessionId = sessionId;
        if (previous != null) {
            // The previous copy's progress and history objects are shared, not copied, so a change
            // made through either copy reaches both.
            eventsHandlerData = previous.eventsHandlerData;
            fireHandlerData = previous.fireHandlerData;
        } else {
            // message is already set by the super constructor, which resetEvents needs; tracking
            // starts now.
            resetEvents(false);
            fireHandlerData = new NotifyFireHandlerData();
        }
    }

    public String getSavedSessionId() {
        return savedSessionId;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * Starts counting the trigger events anew; the tracking time starts now unless it is kept.
     */
    public void resetEvents(boolean keepTrackingStart) {
        // Keeping the start needs an existing handler; without one the start falls back to now.
        long trackingStart = keepTrackingStart && eventsHandlerData != null
                ? eventsHandlerData.trackingStartTime
                : System.currentTimeMillis();
        eventsHandlerData = new NotifyEventsHandlerData(message.requireInApp().getTriggerEvents(), trackingStart);
    }

    public NotifyEventsHandlerData getEventsHandlerData() {
        return eventsHandlerData;
    }

    public NotifyFireHandlerData getFireHandlerData(int showCountLimit) {
        // Each call overwrites the stored limit, so the latest caller's limit applies to later
        // checks.
        fireHandlerData.showCountLimit = showCountLimit;
        return fireHandlerData;
    }
}
