package com.mivorio.dev634306.app653003;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable on the main thread every half second between start() and stop(). */
public class BlinkTask implements Runnable {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkTask(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        blink.run();
        handler.postDelayed(this, INTERVAL);
    }
}
