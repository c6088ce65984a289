package com.lannenix.free.ringtonenokia3310;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis while running is true. The owner posts task once and sets
 * running; task posts itself again until running is cleared.
 */
public class DelayedToggle {

    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500;
    boolean running;
    final Runnable task;

    public DelayedToggle(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
