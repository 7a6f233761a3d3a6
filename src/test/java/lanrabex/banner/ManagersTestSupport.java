package lanrabex.banner;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import lanrabex.component.CoreTestSupport;
import lanrabex.logic.BaseNotifyLogic;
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
    public static ActivityController<Activity> openAppAndFetch(SdkTestSupport sdk) throws Exception {
        // Set before the app opens, because the fetches need a user id.
        sdk.api.setUserId("user-1", false);
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.awaitRegistration(sdk.server, sdk.api.getInstanceId());
        return app;
    }

    public static NotifyManagerImpl managers() {
        // Assumes the component's manager is a NotifyManagerImpl; any other type fails with
        // ClassCastException.
        return (NotifyManagerImpl) NotificationFactory.component.notifyManager.get();
    }

    /**
     * The state of the push, in-app or banner logic of that key, or null when there is none.
     */
    public static NotifyLogicStateEnum pushState(String key) throws Exception {
        return state(managers().pushManager.logics, key);
    }

    public static NotifyLogicStateEnum inAppState(String key) throws Exception {
        return state(managers().inAppManager.inAppLogics, key);
    }

    public static NotifyLogicStateEnum bannerState(String key) throws Exception {
        return state(managers().bannerManager.banners, key);
    }

    /**
     * containsKey and get run in one task on the dispatch thread, so the logic cannot be removed
     * between them.
     */
    private static NotifyLogicStateEnum state(Map<String, ? extends BaseNotifyLogic> logics, String key) throws Exception {
        return CoreTestSupport.onDispatchThread(() -> logics.containsKey(key) ? logics.get(key).logicData.getState() : null);
    }
}
