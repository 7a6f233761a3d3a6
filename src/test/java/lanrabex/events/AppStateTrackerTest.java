package lanrabex.events;

import static lanrabex.events.EventsTestSupport.find;
import static lanrabex.events.EventsTestSupport.runUntil;
import static lanrabex.events.EventsTestSupport.temporaryEvents;
import static lanrabex.events.EventsTestSupport.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.storage.eventsdb.Event;

@RunWith(RobolectricTestRunner.class)
public class AppStateTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NotifyServer server;

    @Before
    public void startSdk() throws Exception {
        server = NotifyServer.start();
        SdkTestSupport.start(context, server);
    }

    @After
    public void stopSdk() {
        SdkTestSupport.stop();
        server.stop();
    }

    @Test
    public void activityStartOpensAForegroundSessionWithAppOpenAndStopEndsIt() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        runUntil(() -> find(temporaryEvents(), "AppOpen") != null);
        Event appOpen = find(temporaryEvents(), "AppOpen");
        assertTrue(tracker().getSession().foreground);
        assertEquals(tracker().getSession().getSessionId(), appOpen.sessionId);
        assertNull(appOpen.metadata);

        activity.stop();
        runUntil(() -> !tracker().getSession().foreground);
    }
}
