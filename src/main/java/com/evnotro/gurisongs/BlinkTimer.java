/*
 * Repeats the given Runnable on the main looper every 500 ms. start posts a loop that runs the
 * tick and then posts itself again. stop clears the flag and removes the pending post, which ends
 * the chain.
 */
package com.evnotro.gurisongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop(); the screens blink
 * the elapsed time with it while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted after this one has run, so the interval counts from the end
            // of each tick. Only removeCallbacks in stop breaks the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Begins ticking; a timer already running goes on as it is. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes a full interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
