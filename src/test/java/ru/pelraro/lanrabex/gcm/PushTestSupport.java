package ru.pelraro.lanrabex.gcm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import ru.pelraro.lanrabex.api.FirebasePlatformManager;

/**
 * Gives push messages the way the platform's service does, and waits for what they start.
 */
public final class PushTestSupport {

    private PushTestSupport() {
    }

    /**
     * The message travels as a one-entry data map under the "lanrabex_data" key.
     */
    public static void deliver(Context context, String message) {
        FirebasePlatformManager.getInstance().deliverMessage(context, Collections.singletonMap("lanrabex_data", message));
        // WorkManager hands the push to its worker through the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 seconds, running the main looper every 50 ms, and fails the test if no
     * activity was started by then. Each call takes one started intent off Robolectric's queue.
     */
    public static Intent awaitStartedActivity() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no activity started", started);
        return started;
    }

    /**
     * A small PNG image, as the server stand-in serves it.
     */
    public static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This is a 4x4 ARGB bitmap. PNG is lossless, so the quality of 100 is ignored and every
        // call gives the same bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
