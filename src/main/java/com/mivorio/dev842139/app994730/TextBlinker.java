package com.mivorio.dev842139.app994730;

import android.os.Handler;
import android.os.Looper;

/** Runs a step every half second on the main thread, e.g. to blink the time while paused. */
public class TextBlinker {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public TextBlinker(final Runnable step) {
        blink = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(blink);
        handler.post(blink);
    }

    public void stop() {
        handler.removeCallbacks(blink);
    }
}
