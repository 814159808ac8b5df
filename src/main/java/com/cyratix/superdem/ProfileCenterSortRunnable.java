/*
 * Sorts a copy of the adapter's visible profile indices by distance from a fixed origin, then
 * hands the sorted copy back through CenterSortFinishedRunnable.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

class ProfileCenterSortRunnable implements Runnable
{
    final ProfileDataListAdapter adapter;
    final double originLat;
    final double originLon;
    // copy of visibleItems taken on the main thread, sorted here and put in place when finished
    final ArrayList<IntWrapper> items;

    ProfileCenterSortRunnable(ProfileDataListAdapter adapter, double originLat, double originLon)
    {
        this.adapter = adapter;
        this.originLat = originLat;
        this.originLon = originLon;
        items = new ArrayList<>(adapter.visibleItems);
    }

    @Override
    public void run()
    {
        // The comparator reads the origin and the adapter's sortAscending through this object on
        // every comparison.
        Collections.sort(items, new ProfileCenterDistanceComparator(this));
        // This handler is bound to the main looper, so the finish step runs on the UI thread
        // whichever thread calls run.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new CenterSortFinishedRunnable(this));
    }
}
