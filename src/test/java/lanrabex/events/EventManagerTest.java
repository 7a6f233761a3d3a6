package lanrabex.events;

import static lanrabex.events.EventsTestSupport.eventManager;
import static lanrabex.events.EventsTestSupport.find;
import static lanrabex.events.EventsTestSupport.permanentEvents;
import static lanrabex.events.EventsTestSupport.requests;
import static lanrabex.events.EventsTestSupport.temporaryEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.RateLimiter;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.storage.eventsdb.Event;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void collectedEventIsStoredUploadedAndRemoved() throws Exception {
        sdk.api.collectEvent("TestEvent", "first");

        // The event is first kept in temporary storage.
        runUntil(() -> find(temporaryEvents(), "TestEvent") != null);
        runUntil(() -> !requests(sdk.server, "/events", "\"TestEvent\"").isEmpty());

        // It leaves temporary storage only after the upload.
        runUntil(() -> find(temporaryEvents(), "TestEvent") == null);
    }

    @Test
    public void batchKeepsEnabledKeysAndDropsDisabledOnes() throws Exception {
        // Only a key mapped to false is dropped; keys missing from the map pass.
        eventManager().getEventsFilter().enabledKeys.put("Disabled", false);
        Map<String, Object> batch = new HashMap<>();
        batch.put("Kept", "1");
        batch.put("Disabled", "2");
        batch.put("Other", "3");

        CoreTestSupport.onDispatchThread(() -> eventManager().collectEventBatch(batch, null, 0));

        List<Event> stored = temporaryEvents();
        assertEquals("1", find(stored, "Kept").value);
        assertEquals("3", find(stored, "Other").value);
        assertNull(find(stored, "Disabled"));
    }

    @Test
    public void eventWithANullPropertyValueIsInvalid() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("plan", null);

        // A single null property value makes the whole event invalid.
        assertFalse(EventManager.Companion.validateEvent("Purchase", "1", properties, 0, true));
    }

    @Test
    public void permanentEventsAggregateWhatWasUploaded() throws Exception {
        sdk.api.setProperty("plan", "silver");
        sdk.api.collectEvent("Score", 5L);
        runUntil(() -> find(temporaryEvents(), "Score") != null);
        // The first Score has been uploaded before the second is collected.
        runUntil(() -> find(temporaryEvents(), "Score") == null);

        sdk.api.setProperty("plan", "gold");
        sdk.api.collectEvent("Score", 9L);
        runUntil(() -> find(temporaryEvents(), "Score") != null);
        // the next report is due ten minutes after the first, on the wall clock
        AppComponentHolder.component.get().post(MessageFactory.create(MessageType.EVENT_MANAGER_FIRST_REPORT));
        runUntil(() -> find(temporaryEvents(), "Score") == null);

        List<Event> stored = permanentEvents();
        Event plan = find(stored, "plan");
        // The property keeps its latest value, gold, with one entry.
        assertEquals("gold", plan.value);
        assertEquals(1, plan.count);
        Event score = find(stored, "Score");
        // Two uploads of Score: sum 5 + 9 = 14, max 9, min 5.
        assertEquals(2, score.count);
        assertEquals(Long.valueOf(14), score.sumValue);
        assertEquals(Long.valueOf(9), score.maxValue);
        assertEquals(Long.valueOf(5), score.minValue);
    }

    @Test
    public void rateLimiterDropsTheBurstBeyondItsLimitButNotProperties() throws Exception {
        // a new one-second window of the limiter
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CoreTestSupport.onDispatchThread(() -> {
            // All 150 collects run in one dispatch task, well within one limiter second.
            for (int i = 0; i < 150; i++) {
                eventManager().collectEvent("Burst", "x", null, null, 0);
            }
            // Must still be stored after the burst has used up the limit.
            eventManager().collectEvent("AfterBurst", "y", null, null, 2);
        });

        int stored = 0;
        for (Event event : temporaryEvents()) {
            // Repeated events may be merged into one row, so counts are summed, not rows.
            stored += event.key.equals("Burst") ? event.count : 0;
        }
        // the SDK's own events may take some of the same second
        assertTrue(stored + " of 150 kept", stored > 0 && stored <= RateLimiter.MAX_PER_SECOND);
        assertNotNull(find(temporaryEvents(), "AfterBurst"));
    }
}
