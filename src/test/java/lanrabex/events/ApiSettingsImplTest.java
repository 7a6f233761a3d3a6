package lanrabex.events;

import static lanrabex.events.EventsTestSupport.requests;
import static lanrabex.events.EventsTestSupport.runUntil;
import static lanrabex.events.EventsTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lanrabex.api.NotifyRequestFactoryImpl;
import lanrabex.context.ContextProvider;
import lanrabex.data.PreferenceStore;
import lanrabex.network.RequestScheduler;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApiSettingsImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NotifyServer server;
    private NotificationApi api;
    private String instancePath;

    @Before
    public void startServer() throws Exception {
        server = NotifyServer.start();
        server.setConfig("upload_events_timeout", 7_200_000L);
        server.setConfig("use_banner", 0);
    }

    @After
    public void stopSdk() {
        SdkTestSupport.stop();
        server.stop();
    }

    @Test
    public void firstStartRegistersTheInstanceAfterThirtySecondsAndAppliesTheServerConfig() throws Exception {
        long started = System.nanoTime();
        start();

        runUntil(() -> !requests(server, instancePath, "").isEmpty());
        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        assertTrue("registered after " + waited + " ms", waited >= 29_000);
        assertEquals("PUT", server.await(instancePath, 0).method());

        runUntil(() -> Long.valueOf(7_200_000L).equals(settings().getUploadEventsTimeout()));
        assertFalse(settings().isFeatureEnabled("notify_use_banner"));
        assertTrue(settings().isFeatureEnabled("notify_use_inapp"));
    }

    @Test
    public void setUserIdStoresTheIdAndSendsIt() throws Exception {
        startCheckedBefore();
        api.setUserId("user-7", false);

        runUntil(() -> !requests(server, instancePath, "\"user-7\"").isEmpty());
        assertEquals("user-7", settings().getUserId().first);
    }

    @Test
    public void deviceIdTrackingChoiceIsStoredAndReported() throws Exception {
        startCheckedBefore();
        api.allowDeviceIdTracking(false, false);

        runUntil(() -> !requests(server, "/events", "\"DeviceTracking\"").isEmpty());
        assertFalse(settings().isFeatureEnabled("notify_device_id_tracking"));
        String body = requests(server, "/events", "\"DeviceTracking\"").get(0).body();
        assertTrue(body, body.contains("\"false\""));
    }

    @Test
    public void incorrectSignatureMakesANewInstanceSecret() throws Exception {
        startCheckedBefore();
        PreferenceStore preferences = (PreferenceStore) settings().preferences.get();
        runUntil(() -> preferences.getValue("notify_instance_secret") != null);
        String registered = preferences.getValue("notify_instance_secret");
        // the next fetch is signed with a secret the server never got
        preferences.putValue("notify_pending_instance_secret", "not-the-registered-secret").commitSync();

        RequestScheduler.schedule("test", (ContextProvider) NotificationFactory.component.contextProviderDelegate.get(),
                ((NotifyRequestFactoryImpl) NotificationFactory.component.requestFactory.get())
                        .inAppApiRequest(Collections.emptyList()));

        // the new secret is sent and, once the server took it, confirmed
        runUntil(() -> {
            String secret = preferences.getValue("notify_instance_secret");
            return secret != null && !secret.equals(registered)
                    && !requests(server, instancePath, "\"" + secret + "\"").isEmpty();
        });
        assertNotEquals("not-the-registered-secret", preferences.getValue("notify_instance_secret"));
    }

    private void start() {
        api = SdkTestSupport.start(context, server);
        instancePath = "/api/instance/" + api.getInstanceId();
    }

    /**
     * An instance whose settings were checked a minute ago: its requests are not held back.
     */
    private void startCheckedBefore() {
        context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("notify_settings_time", String.valueOf(System.currentTimeMillis() - 60_000L)).commit();
        start();
    }
}
