package com.syratix.raadalkurdy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that paints its scrim drawable over the system window insets around its edges.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Method to get values from an attribute set.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;
        // Index 0 is the only attribute read. With none set the scrim stays null and nothing is
        // painted.
        scrim = a.getDrawable(0);
        // Recycled right after reading, so the array must not be used afterwards.
        a.recycle();
        // Drawing stays off until fitSystemWindows turns it on for a non-null scrim.
        setWillNotDraw(true);
    }

    /**
     * Draw scrim if necessary.
     */
    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim bands sit above them.
        super.draw(canvas);
        // Example: 1080 x 1920 with top 72 and bottom 144 gives bands at y 0-72 and 1776-1920, and
        // side bands between y 72 and 1776.
        int width = getWidth();
        int height = getHeight();
        if(insets != null && scrim != null) {
            int save = canvas.save();
            // Offsets the scroll so the bands stay at the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands span only between the top and bottom bands, so each corner is painted
            // once.
            scrim.setBounds(tempRect);
            scrim.draw(canvas);
            // right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(save);
        }
    }

    /**
     * This is where we take note of the insets.
     */

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets. Returning true consumes them, so children do not
        // receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    /**
     * If the scrim drawable has a callback and the view is attached to a window,
     * it should be notified of drawable change.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    /**
     * Ensure scrim does not have a reference back to this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Callback type accepted by setOnInsetsCallback.
     */
    public interface InsetsCallback {
    }

    /**
     * Stores an optional insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
