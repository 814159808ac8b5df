/*
 * Runnable that, on whatever thread runs it, posts a MainThreadRefreshTask for the same renderer
 * and action onto the main looper.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

class MainThreadPostTask implements Runnable {
    final PanoramaRenderer renderer;
    final ValueProvider action;

    MainThreadPostTask(PanoramaRenderer renderer, ValueProvider action) {
        this.renderer = renderer;
        this.action = action;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper())
                .post(new MainThreadRefreshTask(this));
    }
}
