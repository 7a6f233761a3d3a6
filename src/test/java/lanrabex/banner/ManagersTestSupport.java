package lanrabex.banner;

import static org.junit.Assert.fail;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.logic.BaseNotifyLogic;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

/**
 * Reaches the message managers of the started SDK as the component joins them, and reads their
 * logics on the dispatch thread, where the managers keep them.
 */
public final class ManagersTestSupport {

    private ManagersTestSupport() {
    }

    /**
     * A user opens the app: its in-apps and banners are fetched once the instance is registered
     * (fetches are signed with the secret the registration sends, and need a user id).
     */
    public static ActivityController<Activity> openAppAndFetch(NotificationApi api, NotifyServer server) throws InterruptedException {
        api.setUserId("user-1", false);
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.awaitRegistration(server, api.getInstanceId());
        return app;
    }

    public static NotifyManagerImpl managers() {
        return (NotifyManagerImpl) NotificationFactory.component.notifyManager.get();
    }

    public static <T> T onDispatchThread(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        AppComponentHolder.component.get().getDispatcher().post(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    /**
     * The state of the logic of that key, or null when there is none.
     */
    public static NotifyLogicStateEnum state(Map<String, ? extends BaseNotifyLogic> logics, String key) throws Exception {
        return onDispatchThread(() -> logics.containsKey(key) ? logics.get(key).logicData.getState() : null);
    }

    /**
     * Lets both clocks run a second at a time until the condition holds (at most a minute).
     */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        for (int second = 0; second < 60; second++) {
            if (condition.call()) {
                return;
            }
            SdkTestSupport.advance(Duration.ofSeconds(1));
        }
        fail("condition not met");
    }
}
