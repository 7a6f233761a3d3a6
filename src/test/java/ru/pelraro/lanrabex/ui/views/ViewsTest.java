package ru.pelraro.lanrabex.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.pelraro.lanrabex.R;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void progressBarStaysHiddenUntilItsDelayHasPassed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // Inflating against root without attaching keeps the layout params from the XML. The bar
        // is then added by hand.
        ProgressBarWithDelay bar = (ProgressBarWithDelay) LayoutInflater.from(activity)
                .inflate(R.layout.view_progressbar_with_delay, root, false);
        root.addView(bar);
        activity.setContentView(root);

        bar.showWithDelay();
        // The bar is still hidden at 2999 ms and becomes visible exactly at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void frameLayoutIsLimitedToItsShareOfTheParentHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayoutWithSizeLimit limited = new FrameLayoutWithSizeLimit(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeightPercent, "0.5").build());
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(limited, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(parent);
        // Runs the layout pass so that both heights are measured.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0.5f, limited.maxHeightPercent, 0f);
        // The cast truncates, so a parent 1921 px high gives 960.
        assertEquals((int) (parent.getHeight() * 0.5f), limited.getHeight());
    }
}
