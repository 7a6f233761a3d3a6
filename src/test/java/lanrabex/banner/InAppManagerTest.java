package lanrabex.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {

    static final String IN_APP = "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"i-1\"},\"inapp\":{\"timestamp\":1,"
            + "\"show_count_limit\":1,\"inapp_landing\":\"main\",\"trigger_events\":[{\"name\":\"trigger\"}],\"trigger_mode\":\"any\","
            + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"Hello\",\"content\":\"Text\"}}}}}}";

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
    public void fetchedInAppWaitsForItsEventThenLandsAndKeepsItsShowLimit() throws Exception {
        // one show, and no app-wide pause between shows
        server.setConfig("inapp_global_show_timeout", 1);
        server.queueInApp(IN_APP);
        ManagersTestSupport.openAppAndFetch(api, server);
        ManagersTestSupport.runUntil(() -> state("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        SdkTestSupport.advance(Duration.ofSeconds(2));
        assertNull(shadowOf(context).getNextStartedActivity());

        api.collectEvent("trigger");
        ManagersTestSupport.runUntil(() -> state("i-1") == NotifyLogicStateEnum.LANDED);
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("i-1", landing.getStringExtra("notification_id"));
        assertEquals("main", landing.getStringExtra("activity_id"));

        // closed, the in-app waits again, but its one show is spent
        Bundle extras = new Bundle();
        extras.putString("notification_id", "i-1");
        extras.putString("activity_id", "main");
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_CLOSED, extras));
        ManagersTestSupport.runUntil(() -> state("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        api.collectEvent("trigger");
        SdkTestSupport.advance(Duration.ofSeconds(5));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, state("i-1"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void userIdChangeRemovesInAppsAndBanners() throws Exception {
        server.queueInApp(IN_APP);
        server.queueBanner(NotifyBannerManagerTest.banner(server));
        ManagersTestSupport.openAppAndFetch(api, server);
        NotifyManagerImpl managers = ManagersTestSupport.managers();
        ManagersTestSupport.runUntil(() -> state("i-1") != null
                && ManagersTestSupport.state(managers.bannerManager.banners, "b-1") != null);

        api.setUserId("user-2", false);

        ManagersTestSupport.runUntil(() -> ManagersTestSupport.onDispatchThread(() -> managers.inAppManager.inAppLogics.isEmpty()
                && managers.inAppManager.inAppStorage.items.isEmpty()
                && managers.bannerManager.banners.isEmpty()
                && managers.bannerManager.bannerStorage.items.isEmpty()));
    }

    private NotifyLogicStateEnum state(String key) throws Exception {
        return ManagersTestSupport.state(ManagersTestSupport.managers().inAppManager.inAppLogics, key);
    }
}
