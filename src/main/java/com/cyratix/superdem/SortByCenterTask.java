package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Runs on sortThread, sorting adapter.items in place by distance from the map center. The UI
 * follow-up goes to the main thread.
 */
class SortByCenterTask implements Runnable {
    final WaypointViewAdapter adapter;
    final double lat;
    final double lon;

    SortByCenterTask(WaypointViewAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        Collections.sort(adapter.items, new CenterPositionComparator(this));
        adapter.sortReady = true;
        new Handler(Looper.getMainLooper()).post(new SortCenterCallback(this));
    }
}
