package lanrabex.logic2;

import static lanrabex.banner.ManagersTestSupport.pushState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.PushTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

/**
 * The rules a push logic keeps: the transition table (LogicStateTransitions) and expiry by TTL
 * (PushExpirationChecker).
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /**
     * Pushes reach an installed SDK only.
     */
    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.installed();

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = context.getSystemService(NotificationManager.class);

    @Test
    public void switchTheRulesRefuseEndsTheMessage() throws Exception {
        // The landing map is empty and the toast lands on "dismiss".
        PushTestSupport.deliver(context, "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"p-3\"},"
                + "\"notification\":{\"landing\":{},\"toast\":{\"title\":\"Title\",\"landing\":\"dismiss\"}}}");
        runUntil(() -> pushState("p-3") == NotifyLogicStateEnum.NOTIFIED);

        // PRE_SHOW is entered from INITIAL only
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_STATE_SWITCH, "p-3", NotifyLogicStateEnum.PRE_SHOW));

        // completed, the push is dropped
        runUntil(() -> pushState("p-3") == null);
    }

    @Test
    public void pushPastItsTtlEndsWithoutItsLandingUnlessItShowsExpired() throws Exception {
        // a minute to live, two seconds of it left
        long issued = System.currentTimeMillis() - 58_000;
        // Both have the same issue time and TTL; only p-kept carries show_expired.
        deliver("p-gone", issued, "");
        deliver("p-kept", issued, ",\"show_expired\":1");
        runUntil(() -> pushState("p-gone") == NotifyLogicStateEnum.NOTIFIED
                && pushState("p-kept") == NotifyLogicStateEnum.NOTIFIED);
        // Sleeps until a second past the 60 s TTL by the wall clock, since issue_time is wall
        // time: issued 58 s ago gives about 3 000 ms. If delivery took longer, max keeps the
        // argument from going negative, which sleep would refuse.
        Thread.sleep(Math.max(0, issued + 61_000 - System.currentTimeMillis()));

        // Opening the expired p-gone ends it with no landing started and its notification removed.
        open("p-gone");
        runUntil(() -> pushState("p-gone") == null);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(shadowOf(system).getNotification("p-gone", 0));

        // p-kept still opens its weblink landing after the TTL.
        open("p-kept");
        runUntil(() -> pushState("p-kept") == null);
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/p-kept"), landing.getData());
    }

    /**
     * notification is spliced in right after the landing map, so it is either empty or starts with
     * a comma.
     */
    private void deliver(String pushId, long issued, String notification) {
        PushTestSupport.deliver(context, "{\"type\":\"notification\",\"ttl\":60000,\"issue_time\":" + issued + ","
                + "\"metadata\":{\"push_id\":\"" + pushId + "\"},\"notification\":{\"landing\":{\"site\":{\"type\":\"weblink\","
                + "\"weblink\":{\"url\":\"https://example.org/" + pushId + "\"}}}" + notification + ","
                + "\"toast\":{\"title\":\"Title\",\"landing\":\"site\"}}}");
    }

    /**
     * A tap on the notification.
     */
    private void open(String pushId) {
        // The push id goes under notification_id, the key a tap on the notification carries.
        Bundle extras = new Bundle();
        extras.putString("notification_id", pushId);
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_OPEN_ACTION, extras));
    }
}
