package lanrabex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lanrabex.dispatch.MessageDispatcher;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageHandler;
import lanrabex.dispatch.MessageType;
import lanrabex.json.JsonParser;
import lanrabex.notification.ToastNotificationBuilder;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarManagerTest {

    /**
     * use_led with an opaque red led_color on channel "news", which does not exist before show.
     */
    private static final String PUSH = "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"p-1\"},"
            + "\"notification\":{\"channel_id\":\"news\",\"channel_name\":\"News\",\"use_led\":1,\"led_color\":\"#FF0000\","
            + "\"landing\":{},\"toast\":{\"title\":\"Title\",\"content\":\"Text\",\"landing\":\"open_main\"}}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = context.getSystemService(NotificationManager.class);
    private final List<Message> posted = new ArrayList<>();
    /**
     * Registers nothing and records each posted message, so what the manager tells the logic can
     * be read back.
     */
    private final NotificationBarManager manager = new NotificationBarManager(context, new MessageDispatcher() {
        @Override
        public void register(Collection<MessageType> type, MessageHandler handler) {
        }

        @Override
        public void post(Message message) {
            posted.add(message);
        }
    });

    @Test
    public void opaqueLedColourLightsTheMessagesChannel() throws Exception {
        // show creates the message's channel, with its id and name, before posting.
        manager.show(new ToastNotificationBuilder(context, null, JsonParser.fromJson(PUSH, NotifyGcmMessage.class), false));

        NotificationChannel channel = system.getNotificationChannel("news");
        assertTrue(channel.shouldShowLights());
        // "#FF0000" is read as opaque, so it equals Color.RED, 0xFFFF0000.
        assertEquals(Color.RED, channel.getLightColor());
    }

    @Test
    public void blockedNotificationsAreNotPostedAndTheLogicIsTold() throws Exception {
        // The user has turned off the app's notifications.
        shadowOf(system).setNotificationsEnabled(false);

        manager.show(new ToastNotificationBuilder(context, null, JsonParser.fromJson(PUSH, NotifyGcmMessage.class), false));

        // Nothing reaches the system; instead, exactly one message goes to the logic, with the
        // push id as its payload.
        assertEquals(0, shadowOf(system).size());
        assertEquals(MessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, MessageFactory.getType(posted.get(0), "test"));
        assertEquals("p-1", MessageFactory.getPayload(posted.get(0)));
    }
}
