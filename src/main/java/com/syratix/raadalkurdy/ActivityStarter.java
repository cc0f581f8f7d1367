package com.syratix.raadalkurdy;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial has closed.
 */
public class ActivityStarter implements Runnable {

    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
