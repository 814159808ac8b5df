package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

/**
 * Sorts a copy of adapter.items on the sort thread, using the center point captured when the task
 * was posted. CenterSortDone puts the copy in place.
 */
class CenterSortTask implements Runnable {
    final WaypointAdapter adapter;
    final double lat, lon;
    // copy of adapter.items taken on the main thread, sorted here and put in place by the done task
    final java.util.ArrayList<IntWrapper> items;

    CenterSortTask(WaypointAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new java.util.ArrayList<>(adapter.items);
    }

    @Override
    public void run() {
        java.util.Collections.sort(items, new CenterComparator(this));

        // メインスレッド（UIスレッド）に戻してリストを更新
        new Handler(Looper.getMainLooper()).post(new CenterSortDone(this));
    }
}
