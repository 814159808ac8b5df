package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

/**
 * Sorts adapter.items in place on the sort thread, using the center point captured when the task
 * was posted.
 */
class CenterSortTask implements Runnable {
    final WaypointAdapter adapter;
    final double lat, lon;

    CenterSortTask(WaypointAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void run() {
        java.util.Collections.sort(adapter.items, new CenterComparator(this));

        // Set before the done task is posted to the main looper.
        adapter.sorted = true;

        // メインスレッド（UIスレッド）に戻してリストを更新
        new Handler(Looper.getMainLooper()).post(new CenterSortDone(this));
    }
}
