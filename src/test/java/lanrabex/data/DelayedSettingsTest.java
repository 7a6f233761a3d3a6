package lanrabex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lanrabex.common.SettingsStore;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;

@RunWith(RobolectricTestRunner.class)
public class DelayedSettingsTest {

    @Rule
    public final CoreTestSupport core = new CoreTestSupport();

    @Test
    public void valueIsReadBackBeforeTheDelayedCommitWritesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore settings = new SettingsStore(core.get(), context);
        SharedPreferences file = context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE);

        // The commit is delayed; the value lives only in memory until the commit runs.
        settings.putValue("notify_user_active_time", 42L).commit();

        assertEquals(Long.valueOf(42), settings.getLongValue("notify_user_active_time", null));
        // The file still lacks the key, so the read above came from memory.
        assertFalse(file.contains("notify_user_active_time"));

        // One second of main looper time makes the delayed commit due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // runs after the commit that has become due on the dispatch thread
        core.get().postAndWait(MessageFactory.create(MessageType.EMPTY));
        assertTrue(file.contains("notify_user_active_time"));
    }
}
