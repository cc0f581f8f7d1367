/*
 * Runs the task on the main thread at a fixed period: start posts tick once, and each tick runs
 * the task and posts itself again while started stays true; stop clears the flag and removes any
 * pending tick.
 */
package com.syratix.raadalkurdy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms between start() and stop().
 */
public class RepeatingTimer {

    private static final long PERIOD_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private volatile boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if(started) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLISECS);
            }
        }
    };

    public RepeatingTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this guard, a second start would post a second chain of ticks and double the
        // rate.
        if(!started) {
            started = true;
            handler.postDelayed(tick, PERIOD_MILLISECS);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
