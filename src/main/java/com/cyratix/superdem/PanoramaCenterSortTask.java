package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Runs on sortThread. It sorts visibleItems in place, re-enables clicks, then posts the UI refresh
 * to the main looper.
 */
class PanoramaCenterSortTask implements Runnable {
    final PanoramaDataAdapter adapter;
    final double lat;
    final double lon;

    PanoramaCenterSortTask(PanoramaDataAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        Collections.sort(this.adapter.visibleItems, new PanoramaCenterComparator(this));
        adapter.ready = true;
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new PanoramaCenterSortDoneTask(this));
    }
}
