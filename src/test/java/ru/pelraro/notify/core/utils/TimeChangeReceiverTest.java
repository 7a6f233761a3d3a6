package ru.pelraro.notify.core.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;
import lanrabex.data.NotifyInstallation;
import lanrabex.dispatch.MessageType;
import lanrabex.permission.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetHolder();
        CoreTestSupport.initWorkManager(context);
        NotifyInstallation.installationFile = null;
        new File(AppUtils.getInternalDir(context), "NOTIFY_INSTALLATION").createNewFile();
        AppComponentHolder.getAppComponent(context);
    }

    @After
    public void tearDown() {
        AppComponentHolder.component.get().taskExecutor.workerQueue.shutdown();
    }

    @Test
    public void timeZoneBroadcastBecomesTimeZoneChangedWithItsZone() throws Exception {
        CoreTestSupport.register(MessageType.API_TIME_ZONE_CHANGED, received);

        new TimeChangeReceiver().onReceive(context,
                new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Yekaterinburg"));
        shadowOf(Looper.getMainLooper()).idle();

        Bundle extras = (Bundle) received.poll(5, TimeUnit.SECONDS)[1];
        assertEquals("Asia/Yekaterinburg", extras.getString("time-zone"));
    }
}
