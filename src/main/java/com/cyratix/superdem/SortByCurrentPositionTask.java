package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs on sortThread, sorting a copy of adapter.items. The UI follow-up, which puts the copy in
 * place, is posted back to the main thread.
 */
class SortByCurrentPositionTask implements Runnable {
    final WaypointViewAdapter adapter;
    final double lat;
    final double lon;
    // copy of adapter.items taken on the main thread, sorted here and put in place by the callback
    final ArrayList<IntWrapper> items;

    SortByCurrentPositionTask(WaypointViewAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new ArrayList<>(adapter.items);
    }

    @Override
    public void run() {
        Collections.sort(items, new CurrentPositionComparator(this));
        new Handler(Looper.getMainLooper()).post(new SortCurrentPositionCallback(this));
    }
}
