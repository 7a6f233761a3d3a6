package lanrabex.events;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

/**
 * Reaches the parts of the started SDK that the component joins, and lets its clock run: the
 * storage writes half a second after a collect, reports and the first settings request wait
 * seconds.
 */
final class EventsTestSupport {

    private EventsTestSupport() {
    }

    static EventManager eventManager() {
        return (EventManager) NotificationFactory.component.eventDispatcherDecorator.get();
    }

    static ApiSettingsImpl settings() {
        return (ApiSettingsImpl) NotificationFactory.component.notifyService.get();
    }

    static AppStateTracker tracker() {
        return (AppStateTracker) NotificationFactory.component.appStateTrackerDelegate.get();
    }

    /**
     * Moves the clock on five seconds at a time until the condition holds, for at most a minute of
     * real time (the first settings request waits 30 s of it).
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not met");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
    }

    /**
     * The requests received so far whose path ends with pathEnd and whose body contains text.
     */
    static List<NotifyServer.Received> requests(NotifyServer server, String pathEnd, String text) {
        List<NotifyServer.Received> found = new ArrayList<>();
        for (NotifyServer.Received request : server.received()) {
            if (request.path().endsWith(pathEnd) && request.body().contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    static List<Event> temporaryEvents() {
        return eventManager().queryTemporaryEventsSync(1000, null);
    }

    static List<Event> permanentEvents() throws InterruptedException {
        BlockingQueue<List<Event>> answer = new LinkedBlockingQueue<>();
        eventManager().queryPermanentEvents(null, null, new EventsListener() {
            @Override
            public void onCompleted(long count, List<Event> events) {
                answer.add(new ArrayList<>(events));
            }

            @Override
            public void onError(Exception error) {
                answer.add(new ArrayList<>());
            }
        });
        return answer.poll(10, TimeUnit.SECONDS);
    }

    static Event find(List<Event> events, String key) {
        for (Event event : events) {
            if (key.equals(event.key)) {
                return event;
            }
        }
        return null;
    }
}
