package com.syratix.raadalkurdy;

import android.content.Context;

/**
 * Facts about the app: its theme, its name and the names of its parent screens.
 */
public class AppUtils {

    /**
     * This app has one theme.
     */
    public static int getThemeIndex(Context context)
    {
        return 0;
    }

    /**
     * The application's label.
     */
    public static String getAppName(Context context, int themeIndex)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The short class name of a parent screen, "" outside the list.
     */
    public static String getParentName(Context context, int index)
    {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index < 0) || (index >= names.length))
            return "";
        return names[index];
    }
}
