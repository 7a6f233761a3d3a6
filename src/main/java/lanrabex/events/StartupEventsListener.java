/*
 * Handles the unreported-events count taken at startup. Any positive count posts an
 * EVENT_MANAGER_CHECK_REPORT message on the EventManager's bus, and a zero count does nothing.
 */
package lanrabex.events;

import java.util.List;

import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.ErrorLogger;
import lanrabex.permission.Logger;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public final class StartupEventsListener implements EventsListener {
    public final EventManager eventManager;

    public StartupEventsListener(EventManager manager) {
        this.eventManager = manager;
    }

    @Override
    public final void onCompleted(long count, List list) {
        Logger.debug("EventManager", "Unreported events on start count: %d", Long.valueOf(count));
        if (count > 0) {
            this.eventManager.eventBus.post(MessageFactory.create(MessageType.EVENT_MANAGER_CHECK_REPORT, null));
        }
    }

    @Override
    public final void onError(Exception exception) {
        ErrorLogger.log("EventManager", "Failed to check events count", exception);
    }
}
