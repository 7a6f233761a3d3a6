/*
 * A progress bar that starts hidden and becomes visible only after a delay. showWithDelay sets
 * showPending and posts a check 3000 ms later. That check shows the bar only if the flag is still
 * true, so clearing the flag before then keeps the bar hidden.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarWithDelay extends ProgressBar {
    /**
     * Cleared by ImageLoadListener when the image arrives; hide alone does not cancel a pending
     * show.
     */
    public boolean showPending = false;

    public ProgressBarWithDelay(Context context) {
        super(context);
        // Every constructor hides the bar, so it stays GONE until a delayed show fires.
        hide();
    }

    public ProgressBarWithDelay(Context context, AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    public ProgressBarWithDelay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hide();
    }

    public final void showWithDelay() {
        showPending = true;
        postDelayed(() -> {
            if (showPending)
                setVisibility(View.VISIBLE);
        }, 3000);
    }

    public final void hide() {
        setVisibility(View.GONE);
    }
}
