package com.syratix.raadalkurdy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build has none of: no ads are loaded or shown, and an
 * interstitial request starts the next screen at once.
 */
public class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout layout)
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    public static void onActivityStop(Activity activity)
    {
    }

    public static void onActivityRestart()
    {
    }

    public static void showInterstitial(Activity activity, ActivityStarter starter)
    {
        starter.run();
    }
}
