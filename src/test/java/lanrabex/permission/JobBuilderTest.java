package lanrabex.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponent;
import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageType;

@RunWith(RobolectricTestRunner.class)
public class JobBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private AppComponent component;

    @Before
    public void setUp() {
        CoreTestSupport.resetHolder();
        CoreTestSupport.initWorkManager(context);
        component = AppComponentHolder.getAppComponent(context);
    }

    @After
    public void tearDown() {
        component.get().taskExecutor.workerQueue.shutdown();
    }

    @Test
    public void firedAlarmBecomesItsMessageWithItsExtras() throws Exception {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        CoreTestSupport.register(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS, received);
        JobBuilder job = component.getAlarmManager().createBuilder();
        job.intent.setAction(MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS.name());
        job.putExtra("notification_id", "n-1").setTimeout(30000).schedule();

        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle extras = (Bundle) received.poll(5, TimeUnit.SECONDS)[1];
        assertEquals("n-1", extras.getString("notification_id"));
    }

    @Test
    public void oneShotAndPeriodicJobOfOneActionAreSeparateAlarms() {
        JobBuilder once = component.getAlarmManager().createBuilder();
        once.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        once.putExtra("gcm_token_check_type", JobType.ONCE.name()).setIntervalMs(30000).schedule();
        JobBuilder periodic = component.getAlarmManager().createBuilder();
        periodic.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        periodic.periodic = true;
        periodic.putExtra("gcm_token_check_type", JobType.PERIODIC.name()).setIntervalMs(43200000).schedule();

        assertEquals(2, alarms.getScheduledAlarms().size());

        JobBuilder cancel = component.getAlarmManager().createBuilder();
        cancel.intent.setAction(MessageType.GCM_REFRESH_TOKEN.name());
        cancel.cancel();

        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
