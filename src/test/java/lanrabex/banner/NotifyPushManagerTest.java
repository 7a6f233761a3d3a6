package lanrabex.banner;

import static lanrabex.banner.ManagersTestSupport.pushState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.PushTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

@RunWith(RobolectricTestRunner.class)
public class NotifyPushManagerTest {

    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.installed();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = context.getSystemService(NotificationManager.class);

    @Test
    public void notificationIsShownAfterItsImageRestoredAfterARestartAndEndedByItsDismiss() throws Exception {
        // The image is served by the test server, so the push can leave WAITING_FOR_CONTENT.
        String image = sdk.server.serve("/p-1.png", PushTestSupport.png(), "image/png");
        PushTestSupport.deliver(context, "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"p-1\"},\"notification\":{\"landing\":{},"
                + "\"toast\":{\"title\":\"Title\",\"content\":\"Text\",\"big_image_url\":\"" + image + "\",\"landing\":\"dismiss\"}}}");
        // Both the state and a posted notification with tag "p-1" and id 0 are required.
        runUntil(() -> pushState("p-1") == NotifyLogicStateEnum.NOTIFIED && shadowOf(system).getNotification("p-1", 0) != null);
        // the store writes a second after the last change
        runUntil(() -> String.valueOf(context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE)
                .getString("notify_objects", null)).contains("NOTIFIED"));

        SdkTestSupport.stop();
        // Clears the old notification, so the check after the restart sees only one posted again.
        system.cancelAll();
        SdkTestSupport.start(context, sdk.server);
        // the restored logic shows its notification again
        runUntil(() -> pushState("p-1") == NotifyLogicStateEnum.NOTIFIED && shadowOf(system).getNotification("p-1", 0) != null);

        Bundle extras = new Bundle();
        extras.putString("notification_id", "p-1");
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, extras));
        // No state means the manager dropped the logic.
        runUntil(() -> pushState("p-1") == null);
        NotifyPushManager pushManager = ManagersTestSupport.managers().pushManager;
        // The stored copy must be gone too, or the next restart would bring the push back.
        assertFalse(CoreTestSupport.onDispatchThread(() -> pushManager.storage.items.containsKey("p-1")));
    }

    @Test
    public void messagesThatCameBeforeThePushListenerReachItLaterWithTheirOwnIds() throws Exception {
        PushTestSupport.deliver(context, push("p-2", ""));
        PushTestSupport.deliver(context, push("p-3", ""));
        runUntil(() -> pushState("p-2") == NotifyLogicStateEnum.NOTIFIED && pushState("p-3") == NotifyLogicStateEnum.NOTIFIED);
        // nothing but the manager keeps what came before the listener
        System.gc();

        // each state switch as "reported id=id the message names/state"
        List<String> switches = new CopyOnWriteArrayList<>();
        // Set only after p-2 and p-3 are NOTIFIED, so their earlier switches can only arrive as
        // messages kept from before.
        NotificationFactory.setPushListener((type, id, message) -> {
            if (type.equals(MessageType.NOTIFY_STATE_SWITCH.toString())) {
                switches.add(id + "=" + MessageFactory.getPayload(message, 0) + "/" + MessageFactory.getPayload(message, 1));
            }
        });
        PushTestSupport.deliver(context, push("p-5", ""));
        runUntil(() -> pushState("p-5") == NotifyLogicStateEnum.NOTIFIED);

        // the first switches of both came before the listener
        assertTrue(switches.toString(), switches.contains("p-2=p-2/INITIAL") && switches.contains("p-3=p-3/INITIAL"));
        for (String reported : switches) {
            // "p-2=p-2/INITIAL" splits into [p-2, p-2, INITIAL]: the reported id must equal the id
            // the message names.
            String[] ids = reported.split("[=/]");
            assertEquals(reported, ids[1], ids[0]);
        }
    }

    @Test
    public void pushWaitingForItsImageHasItsTimeoutCheckedOnEntering() throws Exception {
        BlockingQueue<Object[]> checks = new LinkedBlockingQueue<>();
        CoreTestSupport.register(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, checks);

        // an image that no server answers for keeps the push waiting
        int closedPort;
        // Port 0 takes a free port; closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PushTestSupport.deliver(context, push("p-4", ",\"big_image_url\":\"http://127.0.0.1:" + closedPort + "/p-4.png\""));

        // check[1] is the message payload, as register() records it.
        runUntil(() -> checks.stream().anyMatch(check -> "p-4".equals(((Bundle) check[1]).getString("notification_id"))));
        // The image never arrives, so the timeout check must leave the push waiting.
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT, pushState("p-4"));
    }

    private static String push(String pushId, String toast) {
        return "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"" + pushId + "\"},\"notification\":{\"landing\":{},"
                + "\"toast\":{\"title\":\"Title\",\"content\":\"Text\",\"landing\":\"dismiss\"" + toast + "}}}";
    }
}
