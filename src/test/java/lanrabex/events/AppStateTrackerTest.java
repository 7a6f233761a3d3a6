package lanrabex.events;

import static lanrabex.events.EventsTestSupport.find;
import static lanrabex.events.EventsTestSupport.temporaryEvents;
import static lanrabex.events.EventsTestSupport.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.storage.eventsdb.Event;

@RunWith(RobolectricTestRunner.class)
public class AppStateTrackerTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void activityStartOpensAForegroundSessionWithAppOpenAndStopEndsIt() throws Exception {
        // setup runs the activity through create, start and resume.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        runUntil(() -> find(temporaryEvents(), "AppOpen") != null);
        Event appOpen = find(temporaryEvents(), "AppOpen");
        assertTrue(tracker().getSession().foreground);
        // The AppOpen event belongs to the session the start opened.
        assertEquals(tracker().getSession().getSessionId(), appOpen.sessionId);
        assertNull(appOpen.metadata);

        // Stopping the only activity has to end the foreground session.
        activity.stop();
        runUntil(() -> !tracker().getSession().foreground);
    }
}
