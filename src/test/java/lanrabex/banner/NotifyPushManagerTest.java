package lanrabex.banner;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.PushTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

@RunWith(RobolectricTestRunner.class)
public class NotifyPushManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = context.getSystemService(NotificationManager.class);
    private NotifyServer server;

    @Before
    public void startSdk() throws Exception {
        server = NotifyServer.start();
        // pushes reach an installed SDK only
        SdkTestSupport.start(context, server).getInstanceId();
    }

    @After
    public void stopSdk() {
        SdkTestSupport.stop();
        server.stop();
    }

    @Test
    public void notificationIsShownAfterItsImageRestoredAfterARestartAndEndedByItsDismiss() throws Exception {
        String image = server.serve("/p-1.png", PushTestSupport.png(), "image/png");
        PushTestSupport.deliver(context, "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"p-1\"},\"notification\":{\"landing\":{},"
                + "\"toast\":{\"title\":\"Title\",\"content\":\"Text\",\"big_image_url\":\"" + image + "\",\"landing\":\"dismiss\"}}}");
        ManagersTestSupport.runUntil(() -> state("p-1") == NotifyLogicStateEnum.NOTIFIED
                && shadowOf(system).getNotification("p-1", 0) != null);
        // the store writes a second after the last change
        ManagersTestSupport.runUntil(() -> String.valueOf(context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE)
                .getString("notify_objects", null)).contains("NOTIFIED"));

        SdkTestSupport.stop();
        system.cancelAll();
        SdkTestSupport.start(context, server);
        // the restored logic shows its notification again
        ManagersTestSupport.runUntil(() -> state("p-1") == NotifyLogicStateEnum.NOTIFIED
                && shadowOf(system).getNotification("p-1", 0) != null);

        Bundle extras = new Bundle();
        extras.putString("notification_id", "p-1");
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, extras));
        ManagersTestSupport.runUntil(() -> state("p-1") == null);
        NotifyPushManager pushManager = ManagersTestSupport.managers().pushManager;
        assertFalse(ManagersTestSupport.onDispatchThread(() -> pushManager.storage.items.containsKey("p-1")));
    }

    private NotifyLogicStateEnum state(String key) throws Exception {
        return ManagersTestSupport.state(ManagersTestSupport.managers().pushManager.logics, key);
    }
}
