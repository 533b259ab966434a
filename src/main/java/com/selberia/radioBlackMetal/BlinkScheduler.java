package com.selberia.radioBlackMetal;

import android.os.Handler;

// =================================================================================================
/**
 * Runs a blink step every interval while running. Callers post task to start it, remove it from
 * handler to stop it, and keep running in step.
 */
public class BlinkScheduler {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;

    final Runnable task;

    // =====================================================================================
    public BlinkScheduler(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
