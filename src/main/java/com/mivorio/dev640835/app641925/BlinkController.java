package com.mivorio.dev640835.app641925;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a fixed interval between start() and stop().
 */
public final class BlinkController {
    /**
     * Time between two runs, in milliseconds.
     */
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable runnable) {
        this.tick = new Runnable() {
            @Override
            public final void run() {
                runnable.run();
                BlinkController.this.handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts the runs; a start while running begins the interval again instead of adding a second
     * chain.
     */
    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL_MS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
