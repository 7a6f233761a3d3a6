package ru.pelraro.lanrabex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.banner.ManagersTestSupport;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageType;
import lanrabex.events.EventManager;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.lanrabex.ui.activities.NotifyStartActivity;
import ru.pelraro.notify.core.ui.notifications.NotificationBroadcastReceiver;

/**
 * Push messages given through the push platform stand-in, with the SDK started as an app starts it:
 * what is posted, what a tap or a dismiss of the system notification does.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Pushes reach an installed SDK only.
     */
    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.installed();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = context.getSystemService(NotificationManager.class);

    @Test
    public void notificationPushIsPostedOnItsChannelAndReportedDelivered() throws Exception {
        // The test server serves the big image, so the SDK can load it before posting.
        String image = sdk.server.serve("/offer.png", PushTestSupport.png(), "image/png");
        // push_status_required at the top level asks for a Delivered status on /pushstatus.
        Notification notification = post("push-1", ",\"push_status_required\":1",
                "\"channel_id\":\"offers\",\"channel_name\":\"Offers\"",
                "\"title\":\"Sale\",\"content\":\"Half price today\",\"big_image_url\":\"" + image + "\",\"landing\":\"site\","
                        + "\"buttons\":[{\"text\":\"Open\",\"landing\":\"site\"},{\"text\":\"Later\",\"landing\":\"dismiss\"}]");

        assertEquals("offers", notification.getChannelId());
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A picture in the extras means the image was fetched and set.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Buttons become actions in their given order.
        assertEquals("Open", notification.actions[0].title.toString());
        assertEquals("Later", notification.actions[1].title.toString());
        NotifyServer.Received status = sdk.server.await("/pushstatus", 10_000);
        assertEquals("Delivered", status.json().get("status").getAsString());
    }

    @Test
    public void pingAsksForASettingsUpdateAndShowsNothing() throws Exception {
        BlockingQueue<Object[]> updates = new LinkedBlockingQueue<>();
        CoreTestSupport.register(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, updates);

        // A ping carries no notification object.
        deliver("{\"type\":\"ping\",\"metadata\":{\"push_id\":\"ping-1\"}}");

        assertNotNull(updates.poll(10, TimeUnit.SECONDS));
        // Checked once the update request is seen, so an empty list means nothing was posted.
        assertTrue(shadowOf(system).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWhoseTtlHasPassedIsDropped() throws Exception {
        // Listening starts before delivery so the status event is not missed.
        BlockingQueue<String> statuses = listen("PushStatus");

        // Issued 2 h ago with a 1 h TTL, so an hour past expiry.
        long issued = System.currentTimeMillis() - 2 * 3600_000L;
        deliver(push("push-2", ",\"ttl\":3600000,\"issue_time\":" + issued, "", "\"title\":\"Late\",\"landing\":\"site\""));

        assertEquals("TtlExpired", statuses.poll(10, TimeUnit.SECONDS));
        assertTrue(shadowOf(system).getAllNotifications().isEmpty());
    }

    @Test
    public void expiredPushThatAsksToBeShownIsPostedSilently() throws Exception {
        long issued = System.currentTimeMillis() - 2 * 3600_000L;
        Notification notification = post("push-8", ",\"ttl\":3600000,\"issue_time\":" + issued, "\"show_expired\":1",
                "\"title\":\"Late\",\"landing\":\"site\"");

        // Posted on the channel named by lanrabex_low_notification_id, since the push names no
        // channel.
        assertEquals(context.getString(R.string.lanrabex_low_notification_id), notification.getChannelId());
    }

    @Test
    public void tapOnALinkNotificationStartsItsViewIntent() throws Exception {
        assertTapOpens("push-3", "site", "https://example.org/offer");
        // A weblink and a deeplink both open as ACTION_VIEW on their URL.
        assertTapOpens("push-4", "app", "example://offer/7");
    }

    @Test
    public void tapOnAnActivityLandingShowsTheLandingScreenAndItsButtonCallsBack() throws Exception {
        // The card landing opens the SDK's landing screen rather than a link.
        tap(post("push-5", "", "", "\"title\":\"Card\",\"landing\":\"card\"").contentIntent);

        Intent started = PushTestSupport.awaitStartedActivity();
        assertEquals(NewImageAndTextActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, as the system would build it.
        NewImageAndTextActivity landing = Robolectric.buildActivity(NewImageAndTextActivity.class, started).setup().get();
        assertEquals("Card title", ((TextView) landing.findViewById(R.id.lanrabex_landing_title)).getText().toString());
        // The <b> markup in the content is rendered, so the text reads "Card text".
        assertEquals("Card text", ((TextView) landing.findViewById(R.id.lanrabex_landing_content)).getText().toString());

        ((ViewGroup) landing.findViewById(R.id.lanrabex_landing_buttons)).getChildAt(0).performClick();
        // The button closes the screen and calls back the server.
        assertTrue(landing.isFinishing());
        assertNotNull(sdk.server.await("/callback/card", 10_000));
    }

    @Test
    public void buttonCallsItsCallbackUrl() throws Exception {
        String callback = sdk.server.baseUrl() + "/callback/open";
        // A callback action carries its URL in the name field.
        Notification notification = post("push-6", "", "", "\"title\":\"Buttons\",\"landing\":\"site\",\"buttons\":[{\"text\":\"Open\","
                + "\"landing\":\"site\",\"actions\":[{\"type\":\"callback\",\"name\":\"" + callback + "\"}]}]");

        // The button's own intent, not the notification's content intent.
        tap(notification.actions[0].actionIntent);

        assertNotNull(sdk.server.await("/callback/open", 10_000));
    }

    @Test
    public void dismissIsRecordedAndEndsTheMessage() throws Exception {
        BlockingQueue<String> dismissed = listen("NotifyMessageDismissed");
        Notification notification = post("push-7", "", "", "\"title\":\"Gone\",\"landing\":\"site\"");

        // The delete intent goes to the receiver, as on a swipe.
        new NotificationBroadcastReceiver().onReceive(context, shadowOf(notification.deleteIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The event's value is the kind of item dismissed.
        assertEquals("Toast", dismissed.poll(10, TimeUnit.SECONDS));
        // the switch to COMPLETED may still be queued behind the event
        runUntil(() -> ManagersTestSupport.pushState("push-7") == null);
    }

    /**
     * A NOTIFICATION push whose landings are a web link, a deep link and a landing screen with one
     * button calling back the server.
     */
    private String push(String pushId, String topLevel, String notification, String toast) {
        // topLevel must start with a comma or be empty; a comma follows notification only when it
        // is not empty.
        return "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"" + pushId + "\"}" + topLevel + ",\"notification\":{"
                + notification + (notification.isEmpty() ? "" : ",") + "\"landing\":{"
                + "\"site\":{\"type\":\"weblink\",\"weblink\":{\"url\":\"https://example.org/offer\"}},"
                + "\"app\":{\"type\":\"deeplink\",\"deeplink\":{\"url\":\"example://offer/7\"}},"
                + "\"card\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"Card title\",\"content\":\"<b>Card</b> text\"},"
                + "\"buttons\":[{\"text\":\"Go\",\"landing\":\"site\",\"actions\":[{\"type\":\"callback\",\"name\":\""
                + sdk.server.baseUrl() + "/callback/card\"}]}]}}},\"toast\":{" + toast + "}}}";
    }

    private Notification post(String pushId, String topLevel, String notification, String toast) throws InterruptedException {
        deliver(push(pushId, topLevel, notification, toast));
        // Up to 10 s of real time, as posting runs on the SDK's threads, not the main looper.
        long deadline = System.currentTimeMillis() + 10_000;
        Notification posted;
        // The tag is the push id and the id is 0.
        while ((posted = shadowOf(system).getNotification(pushId, 0)) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Null means nothing was posted within the 10 s.
        assertNotNull("no notification posted for " + pushId, posted);
        return posted;
    }

    private void deliver(String message) {
        PushTestSupport.deliver(context, message);
    }

    private void assertTapOpens(String pushId, String landing, String url) throws InterruptedException {
        tap(post(pushId, "", "", "\"title\":\"Link\",\"landing\":\"" + landing + "\"").contentIntent);

        Intent started = PushTestSupport.awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    /**
     * What the system does when the user taps: it starts the trampoline activity the intent names.
     */
    private void tap(PendingIntent intent) {
        // Every tap must go through NotifyStartActivity first.
        Intent saved = shadowOf(intent).getSavedIntent();
        assertEquals(NotifyStartActivity.class.getName(), saved.getComponent().getClassName());
        Robolectric.buildActivity(NotifyStartActivity.class, saved).setup();
        // Idles the main looper so the work the trampoline posted runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The values of the events recorded under the key from now on.
     */
    private BlockingQueue<String> listen(String key) throws Exception {
        BlockingQueue<String> values = new LinkedBlockingQueue<>();
        EventManager events = (EventManager) NotificationFactory.component.eventManagerDelegate.get();
        // Registered on the SDK's dispatch thread; the singleton list is copied into a modifiable
        // one.
        CoreTestSupport.onDispatchThread(() -> events.addListener(
                new ArrayList<>(Collections.singletonList(key)), (name, value, time) -> values.add(value)));
        return values;
    }
}
