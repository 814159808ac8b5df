package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Same as DistanceSortRunnable, but the origin is always the map centre. Runs on sortThread and
 * finishes on the main thread.
 */
class ProfileCenterSortRunnable implements Runnable
{
    final ProfileDataListAdapter adapter;
    final double originLat;
    final double originLon;

    ProfileCenterSortRunnable(ProfileDataListAdapter adapter, double originLat, double originLon)
    {
        this.adapter = adapter;
        this.originLat = originLat;
        this.originLon = originLon;
    }

    @Override
    public void run()
    {
        Collections.sort(adapter.visibleItems, new ProfileCenterDistanceComparator(this));
        adapter.sorted = true;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new CenterSortFinishedRunnable(this));
    }
}
