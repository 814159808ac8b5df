/*
 * Runnable that posts a PlaybackUpdateTask to the main looper, so the graph and map views are
 * changed on the UI thread whichever thread runs it; it carries the view, the settings and the
 * track duration for that task.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

class PlaybackPostTask implements Runnable {
    final SmartGraphView view;
    final SettingsStore settings;
    final long duration;

    PlaybackPostTask(SmartGraphView view, SettingsStore settings, long duration) {
        this.view = view;
        this.settings = settings;
        this.duration = duration;
    }

    @Override
    public void run() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PlaybackUpdateTask(this));
    }
}
