package com.syratix.raadalkurdy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that paints its scrim drawable over the system window insets at its edges.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Method to get values from an attribute set.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, shared by all three scrim layouts.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;
        // Stays null if the attribute is absent, and then draw paints nothing extra.
        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing is off until fitSystemWindows turns it on, which happens only when a scrim
        // exists.
        setWillNotDraw(true);
    }

    /**
     * Draw scrim if necessary.
     */
    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the scrim lies over them.
        super.draw(canvas);
        int width = getWidth();
        // Example: 1440 x 2560 with top 96 and bottom 192 gives bands at y 0-96 and 2368-2560,
        // with side bands from y 96 to 2368.
        int height = getHeight();
        if(insets != null && scrim != null) {
            int save = canvas.save();
            // Compensates for scrolling so the bands stay pinned to the visible edges.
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
            // The side band fills only the gap between the top and bottom bands, so no corner is
            // painted twice.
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
        // Copies the insets for later drawing. Returning true consumes them, so they are not
        // passed on to children.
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
