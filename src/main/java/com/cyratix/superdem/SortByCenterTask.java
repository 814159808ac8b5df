package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs on sortThread, sorting a copy of adapter.items by distance from the map center. The UI
 * follow-up, which puts the copy in place, goes to the main thread.
 */
class SortByCenterTask implements Runnable {
    final WaypointViewAdapter adapter;
    final double lat;
    final double lon;
    // copy of adapter.items taken on the main thread, sorted here and put in place by the callback
    final ArrayList<IntWrapper> items;

    SortByCenterTask(WaypointViewAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new ArrayList<>(adapter.items);
    }

    @Override
    public void run() {
        Collections.sort(items, new CenterPositionComparator(this));
        new Handler(Looper.getMainLooper()).post(new SortCenterCallback(this));
    }
}
