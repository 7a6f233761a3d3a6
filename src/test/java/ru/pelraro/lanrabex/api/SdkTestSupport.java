package ru.pelraro.lanrabex.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.component.NotifyCore;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.storage.EventLockWorker;

/**
 * Starts the SDK in each test as an app's host does: the app's meta-data, the API host pointed at
 * the server stand-in, NotifyInitProvider created the host's way, then NotificationFactory.get.
 * As a rule, it gives each test a server stand-in and an SDK started against it, and stops both after.
 */
public final class SdkTestSupport extends ExternalResource {

    /**
     * The server registers APP_ID with APP_SECRET, the pair the meta-data hands the SDK.
     */
    public static final String APP_NAME = "Test app";
    public static final String APP_ID = "test-app-id";
    public static final String APP_SECRET = "test-app-secret";

    public NotifyServer server;
    public NotificationApi api;
    private final boolean installed;
    private final boolean settingsChecked;
    /**
     * Kept in insertion order, so values go to the server in the order the test gave them.
     */
    private final Map<String, Number> config = new LinkedHashMap<>();

    /**
     * The first start of the SDK in this app.
     */
    public SdkTestSupport() {
        this(false, false);
    }

    private SdkTestSupport(boolean installed, boolean settingsChecked) {
        this.installed = installed;
        this.settingsChecked = settingsChecked;
    }

    /**
     * The installation exists from the start: pushes, token refreshes and time changes reach an
     * installed SDK only.
     */
    public static SdkTestSupport installed() {
        return new SdkTestSupport(true, false);
    }

    /**
     * An installation whose settings were checked a minute ago: its requests are not held back
     * until 30 s after the start, as a first start's are.
     */
    public static SdkTestSupport settingsChecked() {
        return new SdkTestSupport(true, true);
    }

    /**
     * A config value the server hands out from before the start.
     */
    public SdkTestSupport config(String key, Number value) {
        // Returns this, so config calls can chain after the factory in a rule field.
        config.put(key, value);
        return this;
    }

    @Override
    protected void before() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = NotifyServer.start();
        // Set before the start, so the first settings answer already holds it.
        config.forEach(server::setConfig);
        if (settingsChecked) {
            // A check time one minute old; commit writes it synchronously, so it is stored before
            // the SDK reads it at start.
            context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE).edit()
                    .putString("notify_settings_time", String.valueOf(System.currentTimeMillis() - 60_000L)).commit();
        }
        api = start(context, server);
        if (installed) {
            // Asking for the instance id creates the installation.
            api.getInstanceId();
        }
    }

    @Override
    protected void after() {
        // The SDK stops first, while its server still answers.
        stop();
        server.stop();
    }

    /**
     * Starts from a process without an SDK; the server accepts the properties of this app.
     */
    public static NotificationApi start(Context context, NotifyServer server) {
        // Clears what an earlier start left in statics, so NotificationFactory.get builds a new
        // SDK.
        CoreTestSupport.resetHolder();
        NotificationFactory.component = null;
        NotificationFactory.initialized.set(false);
        // locks an earlier test's SDK held when it stopped
        EventLockWorker.waiters.clear();
        server.registerApplication(APP_ID, APP_SECRET);
        setAppMetaData(context, APP_NAME, APP_ID, APP_SECRET);
        // WorkManager runs its work on a real cached pool.
        CoreTestSupport.initWorkManager(context, Executors.newCachedThreadPool());
        // Set before the provider starts the SDK, so its first request already goes to this
        // server.
        NotificationFactory.setNotifyApiConfig(NotifyApiConfig.customConfig(server.baseUrl()));
        // The provider is created before get is called, as the host creates providers before the
        // app's code runs.
        Robolectric.setupContentProvider(NotifyInitProvider.class);
        return NotificationFactory.get(context);
    }

    /**
     * The application name, id and secret as the app's manifest gives them.
     */
    public static void setAppMetaData(Context context, String name, String id, String secret) {
        Bundle metaData = new Bundle();
        metaData.putString("ru.pelraro.lanrabex.application_name", name);
        metaData.putString("ru.pelraro.lanrabex.application_id", id);
        metaData.putString("ru.pelraro.lanrabex.application_secret", secret);
        // Robolectric's package info for this app is what the SDK reads as the manifest's
        // meta-data.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /**
     * Moves the host's clock on, a second at a time with a short real pause after each, so that
     * the SDK's delayed messages run and its threads catch up.
     */
    public static void advance(Duration duration) throws InterruptedException {
        // Whole seconds only: any fraction is dropped, so a duration under 1 s does nothing.
        for (long second = 0; second < duration.getSeconds(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // 100 ms of real time for the SDK's threads to run what the messages started.
            Thread.sleep(100);
        }
    }

    /**
     * Lets both clocks run, a second at a time, until the condition holds; fails after a minute of
     * real time. A first start sends its first settings request 30 s after it by the real clock,
     * through a message delayed on the host's clock.
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!condition.call()) {
            // A real-time deadline: each round costs about 100 ms plus the condition, so fewer
            // than 600 host seconds fit in it.
            if (System.nanoTime() > deadline) {
                fail("condition not met");
            }
            advance(Duration.ofSeconds(1));
        }
    }

    /**
     * The instance registration (PUT api/instance/{id}), once it has come.
     */
    public static NotifyServer.Received awaitRegistration(NotifyServer server, String instanceId) throws Exception {
        String path = "/api/instance/" + instanceId;
        // Matched by the end of the path; await then takes the request already received without
        // waiting.
        runUntil(() -> server.received().stream().anyMatch(request -> request.path().endsWith(path)));
        return server.await(path, 0);
    }

    /**
     * Ends the threads of the SDK the last start made: the event storage's, then the dispatch
     * thread once it has handed on the shutdown.
     */
    public static void stop() {
        // The SDK of the last start, as that start filled the holder.
        NotifyCore core = AppComponentHolder.component.get();
        core.post(MessageFactory.create(MessageType.API_SHUTDOWN));
        // API_SHUTDOWN is posted first, so it is already queued when the worker queue stops taking
        // new work.
        core.taskExecutor.workerQueue.shutdown();
    }
}
