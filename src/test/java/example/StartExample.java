package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.CoreTestSupport;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.FirebasePlatformManager;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import ru.pelraro.notify.core.api.NotifyApiConfig;

/**
 * The start example of the README: the SDK in its host, Robolectric, with the app's part and no
 * more. Not a test (surefire's default includes do not match it): the README's start command runs
 * it, with the calls to make as system properties: events (names, comma-separated), userId, push
 * (the lanrabex_data of a push message to deliver).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotifyServer server = NotifyServer.start();

        // The app's part: its manifest meta-data, the API host, and the host creating the provider
        // (Robolectric starts neither the manifest's providers nor WorkManager by itself).
        SdkTestSupport.setAppMetaData(context, "Start example", "example-app", "example-secret");
        // Runs work on background threads, so a worker that waits holds neither this thread nor
        // the dispatch thread.
        CoreTestSupport.initWorkManager(context, Executors.newCachedThreadPool());
        // Set before the provider is set up, so the configuration is in place when the provider
        // runs.
        NotificationFactory.setNotifyApiConfig(NotifyApiConfig.customConfig(server.baseUrl()));
        Robolectric.setupContentProvider(NotifyInitProvider.class);
        NotificationApi api = NotificationFactory.get(context);

        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        System.out.println("instance id: " + api.getInstanceId());
        // With the property unset, "".split(",") gives one empty name, hence the isEmpty check;
        // "a,,b" sends only a and b.
        for (String event : System.getProperty("events", "").split(",")) {
            if (!event.isEmpty()) {
                api.collectEvent(event, true);
            }
        }
        String userId = System.getProperty("userId");
        if (userId != null) {
            api.setUserId(userId, true);
            // Prints the answer of the callback, or "null" when none comes within 10 s.
            api.getLastUserId((id, time) -> answers.add("last user id: " + id));
            System.out.println(answers.poll(10, TimeUnit.SECONDS));
        }
        // Asked whether or not a user id was given; poll waits up to 10 s and yields null on
        // timeout.
        api.getPushToken(token -> answers.add("push token: " + token));
        System.out.println(answers.poll(10, TimeUnit.SECONDS));
        String push = System.getProperty("push");
        if (push != null) {
            FirebasePlatformManager.getInstance().deliverMessage(context, Collections.singletonMap("lanrabex_data", push));
        }

        // What came back once the instance is registered (30 s after the start): the requests the
        // server received and the notifications posted.
        SdkTestSupport.awaitRegistration(server, api.getInstanceId());
        // Five more seconds let what the registration released go out before the server's record
        // is read.
        SdkTestSupport.advance(Duration.ofSeconds(5));
        for (NotifyServer.Received request : server.received()) {
            System.out.println("server received: " + request.method() + " " + request.path() + " " + request.body());
        }
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : posted) {
            System.out.println("notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Stopped only after everything is printed, since the record lives in the server.
        server.stop();
    }
}
