package ru.pelraro.lanrabex.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanrabex.image.BitmapLruCache;
import ru.pelraro.lanrabex.api.SdkTestSupport;
import ru.pelraro.lanrabex.gcm.PushTestSupport;

/**
 * The image and banner views in an activity of a started SDK, their images served by the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyViewsTest {

    /**
     * Installs a started SDK whose requests go to sdk.server.
     */
    @Rule
    public final SdkTestSupport sdk = SdkTestSupport.installed();

    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void openActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void imageViewShowsTheDownloadedImageAndThenTheCachedOne() throws Exception {
        String url = sdk.server.serve("/picture.png", PushTestSupport.png(), "image/png");

        NotifyImageView first = new NotifyImageView(activity);
        // The first image must be shown before the second view asks for it. Otherwise both views
        // could download it and the request count below would be 2.
        first.setImageUrl(url, null);
        awaitShown(first);
        NotifyImageView second = new NotifyImageView(activity);
        second.setImageUrl(url, null);
        awaitShown(second);

        assertNotNull(((BitmapDrawable) second.imageView.getDrawable()).getBitmap());
        assertEquals(View.GONE, second.progressBar.getVisibility());
        // The delayed show was cancelled, not only hidden, so the bar cannot appear later.
        assertFalse(second.progressBar.showPending);
        // Exactly one request proves that the second view took the image from the cache.
        assertEquals(1, sdk.server.received().stream().filter(request -> request.path().equals("/picture.png")).count());
    }

    @Test
    public void bannerShowsItsIconAndATapOpensItsLanding() throws Exception {
        String icon = sdk.server.serve("/banner.png", PushTestSupport.png(), "image/png");
        PushTestSupport.deliver(context, "{\"type\":\"banner\",\"metadata\":{\"message_id\":\"banner-1\"},\"banner\":{"
                + "\"landings\":{\"site\":{\"type\":\"weblink\",\"weblink\":{\"url\":\"https://example.org/banner\"}}},"
                + "\"icons\":[{\"icon_url\":\"" + icon + "\",\"landingId\":\"site\"}]}}");

        NotifyBannerView banner = new NotifyBannerView(activity);
        // hidden while there was nothing to show
        banner.onReceive(null);
        // the banner is offered once it has landed
        long deadline = System.currentTimeMillis() + 10_000;
        // The banner arrives asynchronously after the push, so initBanner is retried every 100 ms
        // until it has picked up an image URL, for at most 10 seconds.
        while (banner.imageUrl == null && System.currentTimeMillis() < deadline) {
            banner.initBanner();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitShown(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();

        Intent started = PushTestSupport.awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/banner"), started.getData());
    }

    /**
     * Each 1024x1024 ARGB_8888 bitmap takes 1024 * 1024 * 4 = 4,194,304 bytes. Two of them exceed
     * a five-megabyte limit, so the second put evicts the first.
     */
    @Test
    public void memoryCacheKeepsFiveMegabytesOfImages() {
        BitmapLruCache cache = new BitmapLruCache();
        // four megabytes each
        cache.put("first", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        cache.put("second", Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));

        assertNull(cache.get("first"));
        assertNotNull(cache.get("second"));
    }

    /**
     * Waits up to 10 seconds, running the main looper, for the image view to become visible, then
     * fails the test if it has not.
     */
    private static void awaitShown(NotifyImageView view) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (view.imageView.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, view.imageView.getVisibility());
    }
}
