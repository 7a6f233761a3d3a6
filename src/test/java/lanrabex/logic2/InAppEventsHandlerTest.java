package lanrabex.logic2;

import static lanrabex.banner.ManagersTestSupport.inAppState;
import static org.junit.Assert.assertEquals;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import lanrabex.banner.ManagersTestSupport;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

@RunWith(RobolectricTestRunner.class)
public class InAppEventsHandlerTest {

    /**
     * Settings already checked, so the in-app fetch is not held back 30 s after the start.
     */
    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.settingsChecked().config("inapp_global_show_timeout", 1);

    @Test
    public void anyModeShowsOnOneEventAllModeOnEveryEventOfOneSession() throws Exception {
        sdk.server.queueInApp(inApp("i-any", "any"));
        sdk.server.queueInApp(inApp("i-all", "all"));
        ActivityController<Activity> app = ManagersTestSupport.openAppAndFetch(sdk);
        // Both in-apps have their content and wait for a trigger event before any event is
        // collected.
        runUntil(() -> inAppState("i-any") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT
                && inAppState("i-all") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);

        sdk.api.collectEvent("a");
        // One trigger event is enough for "any"; "all" still lacks "b".
        runUntil(() -> inAppState("i-any") == NotifyLogicStateEnum.LANDED);
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i-all"));

        // the app goes to the background and is opened again: a new session, where "a" does not count
        app.pause().stop();
        // Eleven seconds away on the host's clock, so the next start counts as a new session.
        SdkTestSupport.advance(Duration.ofSeconds(11));
        app.start().resume();
        sdk.api.collectEvent("b");
        // Only "b" has come in this session, so the "a" from the earlier one must not let "all"
        // land.
        SdkTestSupport.advance(Duration.ofSeconds(3));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i-all"));

        sdk.api.collectEvent("a");
        runUntil(() -> inAppState("i-all") == NotifyLogicStateEnum.LANDED);
    }

    /**
     * An in-app triggered by events "a" and "b" in the given mode, landing on a template activity.
     */
    private static String inApp(String id, String mode) {
        return "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"" + id + "\"},\"inapp\":{\"timestamp\":1,\"inapp_landing\":\"main\","
                + "\"trigger_events\":[{\"name\":\"a\"},{\"name\":\"b\"}],\"trigger_mode\":\"" + mode + "\","
                + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"Hello\",\"content\":\"Text\"}}}}}}";
    }
}
