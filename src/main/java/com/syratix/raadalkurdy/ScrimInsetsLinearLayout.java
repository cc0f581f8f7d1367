package com.syratix.raadalkurdy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that paints its scrim drawable over the system window insets along its edges.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Method to get values from an attribute set.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Shares the ScrimInsetsFrameLayout styleable, so the same attribute sets the scrim for
        // every scrim layout.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;
        // Null when the attribute is not set, and then no bands are ever painted.
        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows enables it, and only for a non-null scrim.
        setWillNotDraw(true);
    }

    /**
     * Draw scrim if necessary.
     */
    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children, so it covers them in the inset areas.
        super.draw(canvas);
        int width = getWidth();
        // Example: 720 x 1280 with top 48 and bottom 96 gives bands at y 0-48 and 1184-1280, with
        // side bands from y 48 to 1184.
        int height = getHeight();
        if(insets != null && scrim != null) {
            int save = canvas.save();
            // Shifts by the scroll offset so the bands track the visible edges.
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
            // Side bands start below the top band and end above the bottom band, so the corners
            // are not painted twice.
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
        // Stores a copy of the insets. Returning true consumes them, so children do not get them.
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
