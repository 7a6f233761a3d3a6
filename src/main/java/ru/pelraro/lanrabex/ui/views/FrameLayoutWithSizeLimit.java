/*
 * Caps this frame's height at a fraction of its parent's height, taken from the maxHeightPercent
 * XML attribute. While attached, the view listens to its parent's layout changes. After each
 * parent layout it compares its own height with the parent height times the fraction. When it is
 * taller, it writes the cap into its layout params, which requests a new layout.
 */
package ru.pelraro.lanrabex.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.R;

public class FrameLayoutWithSizeLimit extends FrameLayout implements View.OnLayoutChangeListener {

    public final float maxHeightPercent;

    public FrameLayoutWithSizeLimit(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FrameLayoutWithSizeLimit, 0, 0);
        // The value defaults to -1 when the attribute is missing, which turns the cap off.
        maxHeightPercent = attributes.getFloat(R.styleable.FrameLayoutWithSizeLimit_maxHeightPercent, -1);
        attributes.recycle();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof View)
            ((View) getParent()).addOnLayoutChangeListener(this);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The parent lets go of this view again once it is detached.
        if (getParent() instanceof View)
            ((View) getParent()).removeOnLayoutChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        // A negative percent means no limit was configured
        if (maxHeightPercent < 0)
            return;

        int currentHeight = getHeight();
        // The value is used as a plain multiplier, not a percent: 0.5 on a 1000 px parent gives
        // 500, and the int cast truncates 333.3 to 333.
        int maxHeight = (int) (v.getHeight() * maxHeightPercent);
        // This only ever lowers the height; a frame already at or under the cap keeps its params
        // unchanged.
        if (maxHeight < currentHeight) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = maxHeight;
            setLayoutParams(params);
        }
    }
}
