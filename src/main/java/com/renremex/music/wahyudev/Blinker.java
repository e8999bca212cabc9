/*
 * Runs a task repeatedly on the main looper. start() posts a tick at once, and each tick runs the
 * task and posts itself again 500 ms later for as long as the running flag is set. stop() clears
 * the flag and removes any pending tick.
 */
package com.renremex.music.wahyudev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start() while running posts nothing, so only one chain of ticks ever exists.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
