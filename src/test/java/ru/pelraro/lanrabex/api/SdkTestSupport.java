package ru.pelraro.lanrabex.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Executors;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.component.NotifyCore;
import lanrabex.data.NotifyInstallation;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.utils.NotifyInitProvider;
import ru.pelraro.notify.core.api.NotifyApiConfig;
import ru.pelraro.notify.core.storage.EventLockWorker;

/**
 * Starts the SDK in each test as an app's host does: the app's meta-data, the API host pointed at
 * the server stand-in, NotifyInitProvider created the host's way, then NotificationFactory.get.
 */
public final class SdkTestSupport {

    public static final String APP_NAME = "Test app";
    public static final String APP_ID = "test-app-id";
    public static final String APP_SECRET = "test-app-secret";

    private SdkTestSupport() {
    }

    /**
     * Starts from a process without an SDK; the server accepts the properties of this app.
     */
    public static NotificationApi start(Context context, NotifyServer server) {
        CoreTestSupport.resetHolder();
        NotificationFactory.component = null;
        NotificationFactory.initialized.set(false);
        // each test has its own files directory
        NotifyInstallation.installationFile = null;
        // locks an earlier test's SDK held when it stopped
        EventLockWorker.waiters.clear();
        server.registerApplication(APP_ID, APP_SECRET);
        setAppMetaData(context, APP_NAME, APP_ID, APP_SECRET);
        CoreTestSupport.initWorkManager(context, Executors.newCachedThreadPool());
        NotificationFactory.setNotifyApiConfig(NotifyApiConfig.customConfig(server.baseUrl()));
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
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /**
     * Moves the host's clock on, a second at a time with a short real pause after each, so that
     * the SDK's delayed messages run and its threads catch up.
     */
    public static void advance(Duration duration) throws InterruptedException {
        for (long second = 0; second < duration.getSeconds(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    /**
     * The instance registration (PUT api/instance/{id}), or null after 45 s: the SDK sends it 30 s
     * after its start by the real clock, through a message delayed on the host's clock, so both
     * clocks move on while waiting.
     */
    public static NotifyServer.Received awaitRegistration(NotifyServer server, String instanceId) throws InterruptedException {
        NotifyServer.Received registration = null;
        for (int second = 0; registration == null && second < 45; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            registration = server.await("/api/instance/" + instanceId, 1000);
        }
        return registration;
    }

    /**
     * Ends the threads of the SDK the last start made: the event storage's, then the dispatch
     * thread once it has handed on the shutdown.
     */
    public static void stop() {
        NotifyCore core = AppComponentHolder.component.get();
        core.post(MessageFactory.create(MessageType.API_SHUTDOWN));
        core.taskExecutor.workerQueue.shutdown();
    }
}
