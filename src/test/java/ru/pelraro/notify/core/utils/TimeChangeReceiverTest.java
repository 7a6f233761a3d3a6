package ru.pelraro.notify.core.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.CoreTestSupport;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {

    @Rule
    public final CoreTestSupport core = new CoreTestSupport();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

    @Test
    public void timeZoneBroadcastBecomesTimeZoneChangedWithItsZone() throws Exception {
        // time changes reach an installed SDK only
        new File(AppUtils.getInternalDir(context), "NOTIFY_INSTALLATION").createNewFile();
        // The listener is registered before the broadcast, so the resulting message cannot be
        // missed.
        CoreTestSupport.register(MessageType.API_TIME_ZONE_CHANGED, received);

        // The "time-zone" extra must come through under the same key in the message extras.
        new TimeChangeReceiver().onReceive(context,
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Yekaterinburg"));
        shadowOf(Looper.getMainLooper()).idle();

        // Element 1 of the received array is the extras bundle. If nothing arrives within 5
        // seconds, poll gives null and the test fails with an exception.
        Bundle extras = (Bundle) received.poll(5, TimeUnit.SECONDS)[1];
        assertEquals("Asia/Yekaterinburg", extras.getString("time-zone"));
    }
}
