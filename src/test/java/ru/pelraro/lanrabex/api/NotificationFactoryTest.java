package ru.pelraro.lanrabex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageType;
import lanrabex.events.ApiSettingsImpl;
import notifyserver.NotifyServer;
import ru.pelraro.notify.core.api.NotifyApiConfig;

@RunWith(RobolectricTestRunner.class)
public class NotificationFactoryTest {

    /**
     * A first start, whose requests are held back 30 s.
     */
    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Test
    public void providerStartRegistersTheInstanceAfterThirtySecondsAndAppliesTheServerConfig() throws Exception {
        // nanoTime measures the wait without regard to the wall clock.
        long started = System.nanoTime();
        // handed out with the registration, which a first start holds back 30 s
        sdk.server.setConfig("upload_events_timeout", 7_200_000L);
        sdk.server.setConfig("use_banner", 0);
        String instanceId = sdk.api.getInstanceId();

        // runUntil also moves the host's clock, but the 30 s hold runs on real time.
        NotifyServer.Received registration = SdkTestSupport.awaitRegistration(sdk.server, instanceId);

        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        // The SDK started in before(), a little ahead of started, so 29 000 allows a second of
        // that gap.
        assertTrue("registered after " + waited + " ms", waited >= 29_000);
        assertEquals("PUT", registration.method());
        assertEquals(instanceId, NotificationFactory.get(context).getInstanceId());
        // The settings the server's config is applied to.
        ApiSettingsImpl settings = (ApiSettingsImpl) NotificationFactory.component.notifyService.get();
        runUntil(() -> Long.valueOf(7_200_000L).equals(settings.getUploadEventsTimeout()));
        // use_banner 0 turns notify_use_banner off, while notify_use_inapp, which the server did
        // not send, stays on.
        assertFalse(settings.isFeatureEnabled("notify_use_banner"));
        assertTrue(settings.isFeatureEnabled("notify_use_inapp"));
    }

    @Test
    public void apiConfigPointsRequestsAtTheHostAndDebugParamsRoundTrip() throws Exception {
        // A second server, so a request reaching it shows the new config took effect.
        NotifyServer other = NotifyServer.start();
        try {
            NotificationFactory.setNotifyApiConfig(NotifyApiConfig.customConfig(other.baseUrl()));
            sdk.api.setUserProperty(new UserProperty("plan", "gold"), listener());

            assertNotNull(other.await("/api/properties", 10_000));
        } finally {
            // Stops the second server even when the await fails.
            other.stop();
        }
        // Outside debug mode a debug param is not kept.
        NotificationFactory.setDebugParam("notify_param", "42");
        assertNull(NotificationFactory.getDebugParam("notify_param"));

        NotificationFactory.enableDebugMode();
        NotificationFactory.setDebugParam("notify_param", "42");
        assertEquals("42", String.valueOf(NotificationFactory.getDebugParam("notify_param")));
    }

    @Test
    public void userPropertyReachesTheServerAndItsAnswerReachesTheListener() throws Exception {
        sdk.api.setUserProperty(new UserProperty("plan", "gold"), listener());
        // The listener puts "success", or the Throwable given to onFailed, on answers.
        assertEquals("success", answers.poll(10, TimeUnit.SECONDS));
        // Zero wait, since the listener has already answered.
        NotifyServer.Received request = sdk.server.await("/api/properties", 0);
        assertEquals("plan", request.json().getAsJsonArray("properties").get(0).getAsJsonObject().get("name").getAsString());

        // The server now holds another secret for this app, so the next request is refused and
        // onFailed gets the error.
        sdk.server.registerApplication(SdkTestSupport.APP_ID, "another-secret");
        sdk.api.setUserProperty(new UserProperty("plan", "silver"), listener());
        assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof Throwable);
    }

    @Test
    public void pushTokenIsThePlatformsUntilDeleted() throws Exception {
        // the SDK refreshes the token of an existing installation only
        sdk.api.getInstanceId();
        // The platform's current token, which the deletion below must replace.
        String deleted = platformToken();
        sdk.api.getPushToken(token -> answers.add(String.valueOf(token)));
        assertEquals(deleted, answers.poll(10, TimeUnit.SECONDS));

        BlockingQueue<Object[]> updated = new LinkedBlockingQueue<>();
        CoreTestSupport.register(MessageType.GCM_TOKEN_UPDATED, updated);
        // Delete, then refresh: the new token must differ from the deleted one and be the
        // platform's current one.
        NotificationFactory.deletePushToken(context);
        NotificationFactory.refreshPushToken(context);
        // the host's main thread hands the queued work to its worker
        shadowOf(Looper.getMainLooper()).idle();
        // GCM_TOKEN_UPDATED shows the refresh is done before the token is asked for again.
        assertNotNull(updated.poll(10, TimeUnit.SECONDS));
        sdk.api.getPushToken(token -> answers.add(String.valueOf(token)));

        Object refreshed = answers.poll(10, TimeUnit.SECONDS);
        assertNotEquals(deleted, refreshed);
        assertEquals(platformToken(), refreshed);
    }

    @Test
    public void lastUserIdIsTheOneSet() throws Exception {
        sdk.api.setUserId("user-1", false);
        sdk.api.getLastUserId((userId, time) -> answers.add(String.valueOf(userId)));

        assertEquals("user-1", answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void storedEventsAreAnsweredInDebugModeOnly() throws Exception {
        // Outside debug mode the listener gets null, not an empty list.
        sdk.api.setProperty("plan", "gold");
        sdk.api.queryStoredEvents(events -> answers.add(String.valueOf(events)));
        assertEquals("null", answers.poll(10, TimeUnit.SECONDS));

        NotificationFactory.enableDebugMode();
        // a property is stored once it has been uploaded, 20 s after the first event
        BlockingQueue<List<Bundle>> stored = new LinkedBlockingQueue<>();
        // Each round asks anew until the uploaded property shows up in storage.
        runUntil(() -> {
            sdk.api.queryStoredEvents(stored::add);
            return !stored.poll(10, TimeUnit.SECONDS).isEmpty();
        });
        sdk.api.queryStoredEvents(stored::add);
        List<Bundle> events = stored.poll(10, TimeUnit.SECONDS);
        // Exactly one stored entry: the property, under the listener's KEY and VALUE.
        assertEquals(1, events.size());
        assertEquals("plan", events.get(0).getString(NotificationApi.StoredEventListener.KEY));
        assertEquals("gold", events.get(0).getString(NotificationApi.StoredEventListener.VALUE));
    }

    @Test
    public void pushMessageIsOursOnlyWithLanrabexData() {
        // The same payload under any key other than lanrabex_data is not the SDK's.
        assertTrue(NotificationFactory.isLanrabexPushMessage(context, "sender",
                Collections.singletonMap("lanrabex_data", "{\"type\":\"ping\"}")));
        assertFalse(NotificationFactory.isLanrabexPushMessage(context, "sender",
                Collections.singletonMap("other_data", "{\"type\":\"ping\"}")));
    }

    @Test
    public void resetClearsTheStoredState() throws Exception {
        sdk.api.setUserId("user-1", true);

        // After reset the stored user id is gone, so the listener gets null, which String.valueOf
        // writes as "null".
        NotificationFactory.reset(context);
        sdk.api.getLastUserId((userId, time) -> answers.add(String.valueOf(userId)));

        assertEquals("null", answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void emptyEventNameIsRefused() {
        // The empty name throws on the calling thread.
        assertThrows(IllegalArgumentException.class, () -> sdk.api.collectEvent(""));
    }

    /**
     * Each result lands on answers, as "success" or as the failure's Throwable.
     */
    private UserPropertyApi.OnResultListener listener() {
        return new UserPropertyApi.OnResultListener() {
            @Override
            public void onSuccess() {
                answers.add("success");
            }

            @Override
            public void onFailed(Throwable ex) {
                answers.add(ex);
            }
        };
    }

    /**
     * Asks the platform directly; a failure comes back as a "failed: " string, and no answer
     * within 5 s gives null.
     */
    private String platformToken() throws Exception {
        BlockingQueue<String> token = new LinkedBlockingQueue<>();
        FirebasePlatformManager.getInstance().getToken(context, "", new PlatformManager.OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                token.add(result);
            }

            @Override
            public void onFailed(Exception e) {
                token.add("failed: " + e);
            }
        });
        return token.poll(5, TimeUnit.SECONDS);
    }
}
