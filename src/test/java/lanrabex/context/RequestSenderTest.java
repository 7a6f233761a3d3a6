package lanrabex.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.api.NotifyRequestFactoryImpl;
import lanrabex.common.CacheReader;
import lanrabex.common.ApplicationEnvironmentImpl;
import lanrabex.common.SettingsStore;
import lanrabex.component.AppComponent;
import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.component.NetworkManagerImpl;
import lanrabex.component.NotifyComponent;
import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.events.AppConfig;
import lanrabex.events.AppStateTracker;
import lanrabex.events.EventManager;
import lanrabex.eventsdb.EventDbHelper;
import lanrabex.network.RequestScheduler;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.requests.PushStatusRequest;
import ru.pelraro.lanrabex.requests.response.ContentApiResponse;
import ru.pelraro.lanrabex.requests.response.DetailStatus;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.lanrabex.requests.response.ResponseStatus;
import ru.pelraro.lanrabex.storage.eventsdb.SqliteEventStorage;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * The request sender with the real request classes against the notify server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    @Rule
    public final CoreTestSupport started = new CoreTestSupport();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private NotifyServer server;
    private NotifyCore core;
    private AppComponent component;
    private ApplicationEnvironmentImpl environment;
    private NetworkManagerImpl networkManager;
    private SettingsStore store;
    private NotifyApiSettings settings;
    private EventManager eventManager;
    private NotifyRequestFactoryImpl requestFactory;
    /**
     * Not final: the settings proxy reads this field on every call, so a test can change the
     * secret between requests.
     */
    private String instanceSecret = "instance-secret";

    @Before
    public void setUp() throws Exception {
        server = NotifyServer.start();
        NotifyComponent holder = AppComponentHolder.getComponentHolder();
        // as NotificationFactory.setNotifyApiConfig does
        holder.contextHolder.apiConfig = NotifyApiConfig.customConfig(server.baseUrl());
        component = AppComponentHolder.component;
        core = started.get();

        AppConfig appConfig = new AppConfig(context);
        appConfig.applicationName = "Test app";
        appConfig.applicationId = "test-app-id";
        appConfig.initialized = true;
        environment = new ApplicationEnvironmentImpl(context, null);
        // The environment takes its application name and id from this config.
        environment.appConfigProvider = () -> appConfig;
        networkManager = new NetworkManagerImpl(context, component.getBus(), holder.syncConfig);
        // the settings answer what the requests read: the instance secret and the user id
        settings = (NotifyApiSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NotifyApiSettings.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getInstanceSecret":
                            return instanceSecret;
                        case "getUserId":
                            return new Pair<>("user 1", 5L);
                        default:
                            // Proxy fails on a null returned for a primitive type, so a settings
                            // method returning int or long would throw here.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // The suppliers are read lazily, so eventManager can still be assigned after setUp, as the
        // events upload test does.
        requestFactory = new NotifyRequestFactoryImpl(appConfig, () -> environment, null, null, () -> settings,
                () -> eventManager, () -> new CacheReader(environment), null, () -> networkManager, holder.contextHolder, null);
        store = new SettingsStore(core, context);
        // Results, failures and removals share one queue; nextResult accepts only a ResponseBase
        // payload.
        CoreTestSupport.register(MessageType.SERVER_ACTION_RESULT, results);
        CoreTestSupport.register(MessageType.SERVER_ACTION_FAILURE, results);
        CoreTestSupport.register(MessageType.SERVER_ACTION_REMOVED, results);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so each one must stop it.
        server.stop();
    }

    private RequestSender startSender() throws Exception {
        RequestSender sender = newSender();
        // The sender must be initialized on the dispatch thread.
        CoreTestSupport.onDispatchThread(sender::initialize);
        return sender;
    }

    /**
     * Not initialized, so a test can have a sender that only keeps requests.
     */
    private RequestSender newSender() {
        return new RequestSenderFactory(() -> core, () -> networkManager, () -> store, component::getBus,
                component::getLock, () -> requestFactory).get();
    }

    private ResponseBase nextResult() throws InterruptedException {
        // The assertion turns a ten second timeout into a clear failure rather than a
        // NullPointerException.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        // The message carries the payload, so a failure shows what arrived.
        assertTrue(String.valueOf(result[1]), result[1] instanceof ResponseBase);
        return (ResponseBase) result[1];
    }

    @Test
    public void eventsUploadPostsTheStoredEventsAndItsAnswerComesBackAsResult() throws Exception {
        NotifyComponent holder = AppComponentHolder.getComponentHolder();
        SqliteEventStorage storage = new SqliteEventStorage(context, new EventDbHelper(context), null,
                holder.contextHolder, component.getBus(), () -> settings);
        // Assigned before any request is built, so the factory's supplier returns this manager.
        eventManager = new EventManager(component.getBus(), core, new AppStateTracker(core, component.getBus(), () -> null, () -> null),
                holder.contextHolder, () -> null, () -> null, () -> store, () -> storage, () -> settings, () -> requestFactory, () -> null);
        storage.collectEvent("TestEvent", "first", null, "session-1", null, 0, 1000L);
        // the storage writes half a second after a collect
        for (int i = 0; i < 100 && eventManager.queryTemporaryEventsSync(10, null).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        RequestScheduler.schedule("test", startSender(), requestFactory.eventsApiRequest());
        EventsApiResponse response = (EventsApiResponse) nextResult();

        assertTrue(response.isValid());
        assertEquals("TestEvent", ((EventsApiRequest) response.request).sentEvents.getFirst().key);
        NotifyServer.Received upload = server.await("/api/instance/" + environment.getId() + "/events", 1000);
        assertEquals("POST", upload.method());
        assertEquals("TestEvent", upload.json().getAsJsonArray("groups").get(0).getAsJsonObject()
                .getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void inAppFetchIsSignedWithTheInstanceSecret() throws Exception {
        RequestSender sender = startSender();
        // The server knows only "instance-secret", the value the proxy returns at this point.
        server.registerInstance(environment.getId(), "instance-secret");

        RequestScheduler.schedule("test", sender, requestFactory.inAppApiRequest(Collections.emptyList()));
        NotifyInAppResponse accepted = (NotifyInAppResponse) nextResult();
        // The proxy returns this from now on, so the second fetch carries a signature the server
        // rejects.
        instanceSecret = "another-secret";
        RequestScheduler.schedule("test", sender, requestFactory.inAppApiRequest(Collections.emptyList()));
        NotifyInAppResponse refused = (NotifyInAppResponse) nextResult();

        assertTrue(accepted.isValid());
        NotifyServer.Received fetch = server.await("/api/instance/" + environment.getId() + "/inapp", 1000);
        assertEquals("POST", fetch.method());
        assertEquals("user 1", fetch.query().get("user_id"));
        assertEquals("test-app-id", fetch.query().get("application_id"));
        assertEquals(0, fetch.json().getAsJsonArray("current_inapps").size());
        assertFalse(refused.isValid());
        assertEquals(ResponseStatus.ERROR, refused.getStatus());
        assertEquals(DetailStatus.INCORRECT_SIGNATURE, refused.getDetailStatus());
    }

    @Test
    public void contentDownloadLandsInTheDiskCache() throws Exception {
        RequestSender sender = startSender();
        // The bytes are only compared as they are, so they need not be a real image.
        byte[] image = "not really a png".getBytes(StandardCharsets.UTF_8);
        String url = server.serve("/content/image.png", image, "image/png");

        // Executed directly, without the scheduler.
        sender.execute(requestFactory.contentApiRequest(url, "NotifyImageDownloadTask"), 0);
        ContentApiResponse response = (ContentApiResponse) nextResult();

        assertEquals(url, response.request.getRequestUrl());
        try (InputStream content = response.getContent()) {
            assertArrayEquals(image, content.readAllBytes());
        }
        // A second read through a new CacheReader shows the download was written to disk, not only
        // streamed.
        try (InputStream cached = new CacheReader(environment).get(url)) {
            assertArrayEquals(image, cached.readAllBytes());
        }
    }

    @Test
    public void requestWithoutNetworkIsKeptAndSentWhenTheNetworkIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved to be restored later; null makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RequestSender sender = newSender();

        sender.execute(requestFactory.createPushStatusRequest("{\"message_id\":\"m1\"}", "Delivered", 42L), 0);
        // No result within 300 ms: the request is kept, not failed.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        // a sender started later, as in the next process, takes the request back from the store
        startSender();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Only this message makes the kept request go out once the network is back.
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NETWORK_STATE_CHANGED, Boolean.TRUE));
        ResponseBase response = nextResult();

        assertTrue(response.isValid());
        assertTrue(response.request instanceof PushStatusRequest);
        NotifyServer.Received status = server.await("/pushstatus", 1000);
        assertEquals("Delivered", status.json().get("status").getAsString());
        assertEquals("m1", status.json().getAsJsonObject("metadata").get("message_id").getAsString());
        // Exactly one request reached the server, so the kept request was sent once, not by both
        // senders.
        assertEquals(1, server.received().size());
        // Nor does a second result follow.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void answerOutsideTwoHundredsIsAFailureWithItsCode() throws Exception {
        // The server serves nothing at this path, so it answers 404.
        RequestBase request = requestFactory.contentApiRequest(server.baseUrl() + "/api/missing", "NotifyImageDownloadTask");

        startSender().execute(request, 0);
        // A failure's payload is [request, exception].
        Object[] failure = (Object[]) results.poll(10, TimeUnit.SECONDS)[1];

        assertSame(request, failure[0]);
        assertEquals(404, ((ServerException) failure[1]).responseCode);
    }

    @Test
    public void keptRequestReplacedByOneWithTheSameIdIsRemoved() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, so both requests are kept and none is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RequestSender sender = startSender();
        RequestBase first = requestFactory.inAppApiRequest(Collections.emptyList());

        sender.execute(first, 0);
        // Both in-app requests carry the same id; the second replaces the first.
        sender.execute(requestFactory.inAppApiRequest(Collections.emptyList()), 0);

        // The replaced request itself comes back as the payload of its removal.
        assertSame(first, results.poll(10, TimeUnit.SECONDS)[1]);
        assertTrue(server.received().isEmpty());
    }
}
