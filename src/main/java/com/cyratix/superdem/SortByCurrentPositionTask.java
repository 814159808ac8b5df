package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Runs on sortThread, sorting adapter.items in place. The UI follow-up is posted back to the main
 * thread.
 */
class SortByCurrentPositionTask implements Runnable {
    final WaypointViewAdapter adapter;
    final double lat;
    final double lon;

    SortByCurrentPositionTask(WaypointViewAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        Collections.sort(adapter.items, new CurrentPositionComparator(this));
        // Set before the main-thread callback is posted, so taps may resume before the list
        // refreshes.
        adapter.sortReady = true;
        new Handler(Looper.getMainLooper()).post(new SortCurrentPositionCallback(this));
    }
}
