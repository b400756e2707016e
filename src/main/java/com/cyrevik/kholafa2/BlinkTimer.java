package com.cyrevik.kholafa2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second, from start until stop.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        stop();
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
