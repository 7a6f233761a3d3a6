package lanrabex.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageType;

@RunWith(RobolectricTestRunner.class)
public class JobBuilderTest {

    @Rule
    public final CoreTestSupport core = new CoreTestSupport();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void firedAlarmBecomesItsMessageWithItsExtras() throws Exception {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        // The handler queues what it is handed; element 1 is the message's extras bundle.
        CoreTestSupport.register(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, received);
        // One alarm 30 s ahead, carrying the id extra.
        job(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS).putExtra("notification_id", "n-1").setTimeout(30000).schedule();

        // Fires the alarm now instead of waiting 30 s; the intent is handled on the main looper,
        // hence the idle.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // With no message in 5 s, poll gives null and the test fails here.
        Bundle extras = (Bundle) received.poll(5, TimeUnit.SECONDS)[1];
        assertEquals("n-1", extras.getString("notification_id"));
    }

    @Test
    public void oneShotAndPeriodicJobOfOneActionAreSeparateAlarms() {
        // A one-shot and a periodic job of the same action still make two alarms.
        job(MessageType.GCM_REFRESH_TOKEN).putExtra("gcm_token_check_type", JobType.ONCE.name()).setIntervalMs(30000).schedule();
        JobBuilder periodic = job(MessageType.GCM_REFRESH_TOKEN);
        // Set directly on the field, as the builder is used here with no setter for it.
        periodic.periodic = true;
        // 43 200 000 ms is 12 h.
        periodic.putExtra("gcm_token_check_type", JobType.PERIODIC.name()).setIntervalMs(43200000).schedule();

        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancelling by action alone removes both alarms.
        job(MessageType.GCM_REFRESH_TOKEN).cancel();

        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /**
     * The action is the message type's name, the message the fired alarm becomes.
     */
    private static JobBuilder job(MessageType action) {
        JobBuilder job = AppComponentHolder.component.getAlarmManager().createBuilder();
        job.intent.setAction(action.name());
        return job;
    }
}
