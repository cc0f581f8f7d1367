package com.syratix.raadalkurdy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from themes.
 */
public class ThemeUtils {

    /**
     * The resource the attribute names in the context's theme, 0 when it names none.
     */
    public static int getThemeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * The colorPrimary of the theme style, white when it has none.
     */
    public static int getThemeColor(Context context, int themeId)
    {
        TypedArray attributes = context.obtainStyledAttributes(themeId, new int[] { R.attr.colorPrimary });
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    /**
     * A colour readable on the given one: white on a dark colour, black on a light one.
     */
    public static int getSwatchColor(int color)
    {
        if (ColorUtils.calculateLuminance(color) < 0.5)
            return Color.WHITE;
        return Color.BLACK;
    }
}
