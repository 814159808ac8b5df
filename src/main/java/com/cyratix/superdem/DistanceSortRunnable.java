package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs on the adapter's sortThread and sorts a copy of visibleItems, as the main thread reads and
 * rebuilds visibleItems meanwhile, then posts the finishing step to the main thread.
 */
class DistanceSortRunnable implements Runnable
{
    final ProfileDataListAdapter adapter;
    final double originLat;
    final double originLon;
    // copy of visibleItems taken on the main thread, sorted here and put in place when finished
    final ArrayList<IntWrapper> items;

    DistanceSortRunnable(ProfileDataListAdapter adapter, double originLat, double originLon)
    {
        this.adapter = adapter;
        this.originLat = originLat;
        this.originLon = originLon;
        items = new ArrayList<>(adapter.visibleItems);
    }

    @Override
    public void run()
    {
        Collections.sort(items, new ProfileDistanceComparator(this));
        new Handler(Looper.getMainLooper()).post(new DistanceSortFinishedRunnable(this));
    }
}
