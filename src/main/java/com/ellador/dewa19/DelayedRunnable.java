/*
 * Wraps a Runnable so that each run schedules the next one on a Handler of the main Looper.
 */
package com.ellador.dewa19;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread again and again, every interval milliseconds, while running is
 * set. The caller posts task once (handler.postDelayed(task, interval)) and sets running; clearing
 * running or removing task from handler ends it.
 */
public class DelayedRunnable {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long interval = 500L;
    public boolean running;

    public DelayedRunnable(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // running is read after the wrapped run, so the Runnable may clear it to make the
                // current run the last; interval is read on every repost, so a change applies from
                // the next one.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
