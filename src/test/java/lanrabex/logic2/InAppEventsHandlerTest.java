package lanrabex.logic2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import lanrabex.banner.ManagersTestSupport;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

@RunWith(RobolectricTestRunner.class)
public class InAppEventsHandlerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private NotifyServer server;
    private NotificationApi api;

    @Before
    public void startSdk() throws Exception {
        server = NotifyServer.start();
        api = SdkTestSupport.start(context, server);
    }

    @After
    public void stopSdk() {
        SdkTestSupport.stop();
        server.stop();
    }

    @Test
    public void anyModeShowsOnOneEventAllModeOnEveryEventOfOneSession() throws Exception {
        server.setConfig("inapp_global_show_timeout", 1);
        server.queueInApp(inApp("i-any", "any"));
        server.queueInApp(inApp("i-all", "all"));
        ActivityController<Activity> app = ManagersTestSupport.openAppAndFetch(api, server);
        ManagersTestSupport.runUntil(() -> state("i-any") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT
                && state("i-all") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);

        api.collectEvent("a");
        ManagersTestSupport.runUntil(() -> state("i-any") == NotifyLogicStateEnum.LANDED);
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, state("i-all"));

        // the app goes to the background and is opened again: a new session, where "a" does not count
        app.pause().stop();
        SdkTestSupport.advance(Duration.ofSeconds(11));
        app.start().resume();
        api.collectEvent("b");
        SdkTestSupport.advance(Duration.ofSeconds(3));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, state("i-all"));

        api.collectEvent("a");
        ManagersTestSupport.runUntil(() -> state("i-all") == NotifyLogicStateEnum.LANDED);
    }

    private static String inApp(String id, String mode) {
        return "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"" + id + "\"},\"inapp\":{\"timestamp\":1,\"inapp_landing\":\"main\","
                + "\"trigger_events\":[{\"name\":\"a\"},{\"name\":\"b\"}],\"trigger_mode\":\"" + mode + "\","
                + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"Hello\",\"content\":\"Text\"}}}}}}";
    }

    private NotifyLogicStateEnum state(String key) throws Exception {
        return ManagersTestSupport.state(ManagersTestSupport.managers().inAppManager.inAppLogics, key);
    }
}
