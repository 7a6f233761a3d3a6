package lanrabex.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Reaches the parts of the started SDK that the component joins, and reads what the storage and
 * the server stand-in hold.
 */
final class EventsTestSupport {

    private EventsTestSupport() {
    }

    static EventManager eventManager() {
        // Each part is cast from the component's delegate; a different implementation fails here.
        return (EventManager) NotificationFactory.component.eventManagerDelegate.get();
    }

    static ApiSettingsImpl settings() {
        return (ApiSettingsImpl) NotificationFactory.component.notifyService.get();
    }

    static AppStateTracker tracker() {
        return (AppStateTracker) NotificationFactory.component.appStateTrackerDelegate.get();
    }

    /**
     * The requests received so far whose path ends with pathEnd and whose body contains text.
     */
    static List<NotifyServer.Received> requests(NotifyServer server, String pathEnd, String text) {
        List<NotifyServer.Received> found = new ArrayList<>();
        for (NotifyServer.Received request : server.received()) {
            // An empty text matches every body.
            if (request.path().endsWith(pathEnd) && request.body().contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    static List<Event> temporaryEvents() {
        // At most 1000 events are read.
        return eventManager().queryTemporaryEventsSync(1000, null);
    }

    static List<Event> permanentEvents() throws InterruptedException {
        BlockingQueue<List<Event>> answer = new LinkedBlockingQueue<>();
        eventManager().queryPermanentEvents(null, null, new EventsListener() {
            @Override
            public void onCompleted(long count, List<Event> events) {
                // A copy of the list is kept.
                answer.add(new ArrayList<>(events));
            }

            @Override
            public void onError(Exception error) {
                // An error yields an empty list, so callers find no events instead of waiting out
                // the timeout.
                answer.add(new ArrayList<>());
            }
        });
        // null if no answer came within ten seconds.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    static Event find(List<Event> events, String key) {
        for (Event event : events) {
            // Only the first event with the key is returned; an event with a null key never
            // matches.
            if (key.equals(event.key)) {
                return event;
            }
        }
        return null;
    }
}
