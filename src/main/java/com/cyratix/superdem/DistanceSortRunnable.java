package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Runs on the adapter's sortThread and sorts visibleItems in place, then posts the finishing step
 * to the main thread.
 */
class DistanceSortRunnable implements Runnable
{
    final ProfileDataListAdapter adapter;
    final double originLat;
    final double originLon;

    DistanceSortRunnable(ProfileDataListAdapter adapter, double originLat, double originLon)
    {
        this.adapter = adapter;
        this.originLat = originLat;
        this.originLon = originLon;
    }

    @Override
    public void run()
    {
        Collections.sort(adapter.visibleItems, new ProfileDistanceComparator(this));
        adapter.sorted = true;
        new Handler(Looper.getMainLooper()).post(new DistanceSortFinishedRunnable(this));
    }
}
