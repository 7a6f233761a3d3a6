/*
 * Handles the result of a count query for unreported events with the immediate flag, using the
 * EventManager's preference store and event bus. A nonzero count posts a check-report message only
 * while the events_has_immediate preference is still set. A zero count or a failed query clears
 * that preference, so later results stop posting.
 */
package lanrabex.events;

import java.util.List;

import lanrabex.data.PreferenceStore;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class ImmediateEventsListener implements EventsListener {
    public final EventManager eventManager;

    public ImmediateEventsListener(EventManager manager) {
        this.eventManager = manager;
    }

    @Override
    public final void onCompleted(long count, List list) {
        Logger.debug("EventManager", "Unreported events count: %s with immediate flag", Long.valueOf(count));
        // Zero means nothing is pending, so the flag is removed and the change committed at once.
        if (count != 0) {
            if (((PreferenceStore) this.eventManager.prefsProvider.get()).getValue("events_has_immediate") != null) {
                this.eventManager.eventBus.post(MessageFactory.create(MessageType.EVENT_MANAGER_CHECK_REPORT, null));
            }
        } else {
            ((PreferenceStore) this.eventManager.prefsProvider.get()).removeValue("events_has_immediate").commit();
        }
    }

    @Override
    public final void onError(Exception exception) {
        ((PreferenceStore) this.eventManager.prefsProvider.get()).removeValue("events_has_immediate").commit();
        Logger.error("EventManager", "Failed to query events count", exception);
    }
}
