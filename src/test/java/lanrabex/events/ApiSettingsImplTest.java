package lanrabex.events;

import static lanrabex.events.EventsTestSupport.requests;
import static lanrabex.events.EventsTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import lanrabex.api.NotifyRequestFactoryImpl;
import lanrabex.context.RequestSender;
import lanrabex.data.PreferenceStore;
import lanrabex.network.RequestScheduler;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApiSettingsImplTest {

    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.settingsChecked()
            .config("upload_events_timeout", 7_200_000L).config("use_banner", 0);

    @Test
    public void setUserIdStoresTheIdAndSendsIt() throws Exception {
        sdk.api.setUserId("user-7", false);

        // runUntil polls until the instance request carrying the quoted id has reached the server.
        runUntil(() -> !requests(sdk.server, instancePath(), "\"user-7\"").isEmpty());
        assertEquals("user-7", settings().getUserId().first);
    }

    @Test
    public void deviceIdTrackingChoiceIsStoredAndReported() throws Exception {
        sdk.api.allowDeviceIdTracking(false, false);

        runUntil(() -> !requests(sdk.server, "/events", "\"DeviceTracking\"").isEmpty());
        assertFalse(settings().isFeatureEnabled("notify_device_id_tracking"));
        String body = requests(sdk.server, "/events", "\"DeviceTracking\"").get(0).body();
        // The choice is sent as the string "false", not as a JSON boolean.
        assertTrue(body, body.contains("\"false\""));
    }

    @Test
    public void incorrectSignatureMakesANewInstanceSecret() throws Exception {
        PreferenceStore preferences = (PreferenceStore) settings().preferences.get();
        // Wait for registration to store a secret before replacing it.
        runUntil(() -> preferences.getValue("notify_instance_secret") != null);
        String registered = preferences.getValue("notify_instance_secret");
        // the next fetch is signed with a secret the server never got
        preferences.putValue("notify_pending_instance_secret", "not-the-registered-secret").commitSync();

        RequestScheduler.schedule("test", (RequestSender) NotificationFactory.component.requestSenderDelegate.get(),
                ((NotifyRequestFactoryImpl) NotificationFactory.component.requestFactory.get())
                        .inAppApiRequest(Collections.emptyList()));

        // the new secret is sent and, once the server took it, confirmed
        runUntil(() -> {
            String secret = preferences.getValue("notify_instance_secret");
            // The new secret must differ from the registered one and must already have been sent
            // to the instance path.
            return secret != null && !secret.equals(registered)
                    && !requests(sdk.server, instancePath(), "\"" + secret + "\"").isEmpty();
        });
        // The wrong pending secret must not end up as the confirmed secret.
        assertNotEquals("not-the-registered-secret", preferences.getValue("notify_instance_secret"));
    }

    private String instancePath() {
        return "/api/instance/" + sdk.api.getInstanceId();
    }
}
