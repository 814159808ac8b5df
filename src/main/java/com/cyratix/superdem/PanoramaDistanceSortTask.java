package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs on sortThread. It sorts a copy of visibleItems, as the main thread reads and rebuilds
 * visibleItems meanwhile, then posts the done task, which puts the copy in place, re-enables
 * clicks and refreshes the UI.
 */
class PanoramaDistanceSortTask implements Runnable {
    final PanoramaDataAdapter adapter;
    final double lat;
    final double lon;
    // copy of visibleItems taken on the main thread, sorted here and put in place by the done task
    final ArrayList<IntWrapper> items;

    PanoramaDistanceSortTask(PanoramaDataAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new ArrayList<>(adapter.visibleItems);
    }

    @Override
    public void run() {
        Collections.sort(items, new PanoramaDistanceComparator(this));
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new PanoramaDistanceSortDoneTask(this));
    }
}
