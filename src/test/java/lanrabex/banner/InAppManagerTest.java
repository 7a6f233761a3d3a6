package lanrabex.banner;

import static lanrabex.banner.ManagersTestSupport.bannerState;
import static lanrabex.banner.ManagersTestSupport.inAppState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {

    static final String IN_APP = "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"i-1\"},\"inapp\":{\"timestamp\":1,"
            + "\"show_count_limit\":1,\"inapp_landing\":\"main\",\"trigger_events\":[{\"name\":\"trigger\"}],\"trigger_mode\":\"any\","
            + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"Hello\",\"content\":\"Text\"}}}}}}";

    // no app-wide pause between in-app shows
    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.settingsChecked().config("inapp_global_show_timeout", 1);

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void fetchedInAppWaitsForItsEventThenLandsAndKeepsItsShowLimit() throws Exception {
        sdk.server.queueInApp(IN_APP);
        ManagersTestSupport.openAppAndFetch(sdk);
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        SdkTestSupport.advance(Duration.ofSeconds(2));
        assertNull(shadowOf(context).getNextStartedActivity());

        sdk.api.collectEvent("trigger");
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.LANDED);
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("i-1", landing.getStringExtra("notification_id"));
        assertEquals("main", landing.getStringExtra("activity_id"));

        // closed, the in-app waits again, but its one show is spent
        Bundle extras = new Bundle();
        extras.putString("notification_id", "i-1");
        extras.putString("activity_id", "main");
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_CLOSED, extras));
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        sdk.api.collectEvent("trigger");
        SdkTestSupport.advance(Duration.ofSeconds(5));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i-1"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void userIdChangeRemovesInAppsAndBanners() throws Exception {
        sdk.server.queueInApp(IN_APP);
        sdk.server.queueBanner(NotifyBannerManagerTest.banner(sdk.server));
        ManagersTestSupport.openAppAndFetch(sdk);
        runUntil(() -> inAppState("i-1") != null && bannerState("b-1") != null);

        sdk.api.setUserId("user-2", false);

        NotifyManagerImpl managers = ManagersTestSupport.managers();
        runUntil(() -> CoreTestSupport.onDispatchThread(() -> managers.inAppManager.inAppLogics.isEmpty()
                && managers.inAppManager.inAppStorage.items.isEmpty()
                && managers.bannerManager.banners.isEmpty()
                && managers.bannerManager.bannerStorage.items.isEmpty()));
    }
}
