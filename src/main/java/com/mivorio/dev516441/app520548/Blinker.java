package com.mivorio.dev516441.app520548;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick twice a second on the main thread until stopped (the stations blink the elapsed time while paused)
 */
public class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 500L);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500L);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
