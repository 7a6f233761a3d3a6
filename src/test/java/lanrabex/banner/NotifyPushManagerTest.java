package lanrabex.banner;

import static lanrabex.banner.ManagersTestSupport.pushState;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.PushTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

@RunWith(RobolectricTestRunner.class)
public class NotifyPushManagerTest {

    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.installed();

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = context.getSystemService(NotificationManager.class);

    @Test
    public void notificationIsShownAfterItsImageRestoredAfterARestartAndEndedByItsDismiss() throws Exception {
        String image = sdk.server.serve("/p-1.png", PushTestSupport.png(), "image/png");
        PushTestSupport.deliver(context, "{\"type\":\"notification\",\"metadata\":{\"push_id\":\"p-1\"},\"notification\":{\"landing\":{},"
                + "\"toast\":{\"title\":\"Title\",\"content\":\"Text\",\"big_image_url\":\"" + image + "\",\"landing\":\"dismiss\"}}}");
        runUntil(() -> pushState("p-1") == NotifyLogicStateEnum.NOTIFIED && shadowOf(system).getNotification("p-1", 0) != null);
        // the store writes a second after the last change
        runUntil(() -> String.valueOf(context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE)
                .getString("notify_objects", null)).contains("NOTIFIED"));

        SdkTestSupport.stop();
        system.cancelAll();
        SdkTestSupport.start(context, sdk.server);
        // the restored logic shows its notification again
        runUntil(() -> pushState("p-1") == NotifyLogicStateEnum.NOTIFIED && shadowOf(system).getNotification("p-1", 0) != null);

        Bundle extras = new Bundle();
        extras.putString("notification_id", "p-1");
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_DISMISS_ACTION, extras));
        runUntil(() -> pushState("p-1") == null);
        NotifyPushManager pushManager = ManagersTestSupport.managers().pushManager;
        assertFalse(CoreTestSupport.onDispatchThread(() -> pushManager.storage.items.containsKey("p-1")));
    }
}
