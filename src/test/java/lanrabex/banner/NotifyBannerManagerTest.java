package lanrabex.banner;

import static org.junit.Assert.assertEquals;
import static ru.pelraro.lanrabex.api.SdkTestSupport.runUntil;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.common.MessageReceiver;
import lanrabex.common.RandomMessageFilter;
import lanrabex.component.AppComponentHolder;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import notifyserver.NotifyServer;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;

@RunWith(RobolectricTestRunner.class)
public class NotifyBannerManagerTest {

    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.settingsChecked();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The icon is served by the test server, so it loads; its landingId must match the "site" key
     * of landings.
     */
    static String banner(NotifyServer server) {
        return "{\"type\":\"banner\",\"metadata\":{\"message_id\":\"b-1\"},\"banner\":{\"timestamp\":1,"
                + "\"icons\":[{\"icon_url\":\"" + server.baseUrl() + "/icon.png\",\"landingId\":\"site\"}],"
                + "\"landings\":{\"site\":{\"type\":\"weblink\",\"weblink\":{\"url\":\"https://example.org\"}}}}}";
    }

    @Test
    public void fetchedBannerLandsAndIsHandedToTheReceiver() throws Exception {
        sdk.server.queueBanner(banner(sdk.server));
        ManagersTestSupport.openAppAndFetch(sdk);
        // The show request is only posted once the banner has LANDED.
        runUntil(() -> ManagersTestSupport.bannerState("b-1") == NotifyLogicStateEnum.LANDED);

        BlockingQueue<NotifyGcmMessage> shown = new LinkedBlockingQueue<>();
        // Every banner handed to the receiver is queued for the assertion.
        MessageReceiver receiver = shown::add;
        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.NOTIFY_MANAGER_BANNER_SHOW, receiver, new RandomMessageFilter()));

        // poll returns null after 5 s, so a banner that is never shown fails here.
        assertEquals("b-1", shown.poll(5, TimeUnit.SECONDS).getNotifyId());
    }
}
