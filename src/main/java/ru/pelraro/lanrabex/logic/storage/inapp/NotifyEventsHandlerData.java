package ru.pelraro.lanrabex.logic.storage.inapp;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Progress of an in-app message's trigger events since tracking started. Events counted for one
 * session only keep that session: an event from another session is refused.
 */
public final class NotifyEventsHandlerData implements Gsonable {

    public final List<NotifyInAppLogicEventData> eventsData = new ArrayList<>();
    public final long trackingStartTime;
    /**
     * The session the events were counted in; null until the first event that names one.
     */
    public String sessionId;

    /**
     * Each trigger event gets its own progress entry, in the message's order.
     */
    public NotifyEventsHandlerData(List<NotifyGcmMessage.InApp.TriggerEvent> triggerEvents, long trackingStartTime) {
        for (NotifyGcmMessage.InApp.TriggerEvent event : triggerEvents) {
            eventsData.add(new NotifyInAppLogicEventData(event));
        }
        this.trackingStartTime = trackingStartTime;
    }

    public List<NotifyInAppLogicEventData> getEventsData() {
        return eventsData;
    }

    public long getTrackingStartTime() {
        return trackingStartTime;
    }

    public boolean isAnyEventFired() {
        for (NotifyInAppLogicEventData event : eventsData) {
            if (event.timestamp != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllEventsFired() {
        for (NotifyInAppLogicEventData event : eventsData) {
            if (event.timestamp == null) {
                return false;
            }
        }
        // With no trigger events this is false, even though the loop found nothing unfired.
        return !eventsData.isEmpty();
    }

    /**
     * Marks every trigger event of that name, and of that value where it asks for one, as fired at
     * the given time (now when null). A null session counts the event in any session.
     */
    public void handleEvent(String name, String value, Long timestamp, String session) throws WrongSessionException {
        if (session != null) {
            // The first event that names a session fixes it for all later events.
            if (sessionId == null) {
                sessionId = session;
            } else if (!sessionId.equals(session)) {
                // The session is checked before anything is marked, so a refused event changes no
                // entry.
                throw new WrongSessionException();
            }
        }
        for (NotifyInAppLogicEventData event : eventsData) {
            // Every matching entry is marked, not just the first. An entry with a value needs an
            // exact match, and a later firing overwrites the earlier time.
            if (event.name.equals(name) && (event.value == null || event.value.equals(value))) {
                event.timestamp = timestamp == null ? System.currentTimeMillis() : timestamp;
            }
        }
    }

    public static class WrongSessionException extends Exception {
    }
}
