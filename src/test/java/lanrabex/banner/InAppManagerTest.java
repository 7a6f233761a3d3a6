package lanrabex.banner;

import static lanrabex.banner.ManagersTestSupport.bannerState;
import static lanrabex.banner.ManagersTestSupport.inAppState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import lanrabex.json.JsonParser;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {

    /**
     * One show at most, landing "main", triggered by any event named "trigger"; other tests reuse
     * it with "i-1" replaced by another id.
     */
    static final String IN_APP = "{\"type\":\"inapp\",\"metadata\":{\"message_id\":\"i-1\"},\"inapp\":{\"timestamp\":1,"
            + "\"show_count_limit\":1,\"inapp_landing\":\"main\",\"trigger_events\":[{\"name\":\"trigger\"}],\"trigger_mode\":\"any\","
            + "\"landing\":{\"main\":{\"type\":\"activity\",\"activity\":{\"template\":{\"title\":\"Hello\",\"content\":\"Text\"}}}}}}";

    // no app-wide pause between in-app shows
    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.settingsChecked().config("inapp_global_show_timeout", 1);

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void fetchedInAppWaitsForItsEventThenLandsAndKeepsItsShowLimit() throws Exception {
        sdk.server.queueInApp(IN_APP);
        ManagersTestSupport.openAppAndFetch(sdk);
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        // Two seconds without the trigger event must start no activity.
        SdkTestSupport.advance(Duration.ofSeconds(2));
        assertNull(shadowOf(context).getNextStartedActivity());

        sdk.api.collectEvent("trigger");
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.LANDED);
        Intent landing = shadowOf(context).getNextStartedActivity();
        assertEquals(NewImageAndTextActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("i-1", landing.getStringExtra("notification_id"));
        assertEquals("main", landing.getStringExtra("activity_id"));

        // closed, the in-app waits again, but its one show is spent
        Bundle extras = new Bundle();
        extras.putString("notification_id", "i-1");
        extras.putString("activity_id", "main");
        // Posts what the landing activity would post when closed, with the same two extras it was
        // started with.
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_LANDING_CLOSED, extras));
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        sdk.api.collectEvent("trigger");
        // The second trigger must change nothing, because show_count_limit 1 is already spent.
        SdkTestSupport.advance(Duration.ofSeconds(5));
        assertEquals(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, inAppState("i-1"));
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void landingIsReportedWithTheMetadataOfTheInApp() throws Exception {
        sdk.server.queueInApp(IN_APP);
        ManagersTestSupport.openAppAndFetch(sdk);
        runUntil(() -> inAppState("i-1") == NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT);
        sdk.api.collectEvent("trigger");

        // Holder for the lambda below, which cannot assign a local.
        AtomicReference<JsonObject> opened = new AtomicReference<>();
        // Rescans every request each round, so the event is found in whichever /events batch
        // carries it.
        runUntil(() -> {
            for (NotifyServer.Received request : sdk.server.received()) {
                if (request.path().endsWith("/events")) {
                    for (JsonElement group : request.json().getAsJsonArray("groups")) {
                        for (JsonElement event : group.getAsJsonObject().getAsJsonArray("events")) {
                            if ("NotifyMessageLandingOpened".equals(event.getAsJsonObject().get("name").getAsString())) {
                                opened.set(event.getAsJsonObject());
                            }
                        }
                    }
                }
            }
            return opened.get() != null;
        });
        assertEquals("i-1", opened.get().getAsJsonObject("metadata").get("message_id").getAsString());
    }

    @Test
    public void restartRestoresTheLiveInAppsAndBannersStoredBesideACompletedOne() throws Exception {
        HashMap<String, NotifyInAppLogicData> inApps = new HashMap<>();
        HashMap<String, NotifyBannerLogicData> banners = new HashMap<>();
        for (String id : new String[]{"broken-inapp", "cart-deal", "level-five"}) {
            inApps.put(id, new NotifyInAppLogicData(JsonParser.fromJson(IN_APP.replace("i-1", id), NotifyGcmMessage.class), null, null));
            banners.put(id, new NotifyBannerLogicData(JsonParser.fromJson(
                    NotifyBannerManagerTest.banner(sdk.server).replace("b-1", id), NotifyGcmMessage.class)));
        }
        // in map order, the completed one comes first
        inApps.get("broken-inapp").setState(NotifyLogicStateEnum.COMPLETED);
        banners.get("broken-inapp").setState(NotifyLogicStateEnum.COMPLETED);

        // The core is stopped first, so the maps written below are what the next start reads.
        SdkTestSupport.stop();
        // commit() rather than apply(), so both maps are on disk before the restart.
        context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("notify_inapp_objects", JsonParser.toJson(inApps))
                .putString("notify_banner_objects", JsonParser.toJson(banners)).commit();
        SdkTestSupport.start(context, sdk.server);

        runUntil(() -> inAppState("cart-deal") != null && inAppState("level-five") != null
                && bannerState("cart-deal") != null && bannerState("level-five") != null);
        // The completed entry is not restored, and the live ones stored after it in map order
        // still are.
        assertNull(inAppState("broken-inapp"));
        assertNull(bannerState("broken-inapp"));
    }

    @Test
    public void userIdChangeRemovesInAppsAndBanners() throws Exception {
        sdk.server.queueInApp(IN_APP);
        sdk.server.queueBanner(NotifyBannerManagerTest.banner(sdk.server));
        ManagersTestSupport.openAppAndFetch(sdk);
        runUntil(() -> inAppState("i-1") != null && bannerState("b-1") != null);

        sdk.api.setUserId("user-2", false);

        NotifyManagerImpl managers = ManagersTestSupport.managers();
        // Read on the dispatch thread, where the managers keep them; both the live logics and
        // their stored copies must be empty.
        runUntil(() -> CoreTestSupport.onDispatchThread(() -> managers.inAppManager.inAppLogics.isEmpty()
                && managers.inAppManager.inAppStorage.items.isEmpty()
                && managers.bannerManager.banners.isEmpty()
                && managers.bannerManager.bannerStorage.items.isEmpty()));
    }
}
