package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Background step of the current-position sort. lat and lon were captured when it was posted, so
 * later map moves don't affect this run.
 */
class LocationSortRunnable implements Runnable {
    final RouteListAdapter adapter;
    final double lat;
    final double lon;
    // copy of displayList taken on the main thread, sorted here and put in place by the done task
    final ArrayList<IntWrapper> items;
    // the list's rebuild count when the copy was taken; the done task drops a copy the list outgrew
    final int generation;

    LocationSortRunnable(RouteListAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new ArrayList<>(adapter.displayList);
        generation = adapter.sortGeneration;
    }

    @Override
    public void run() {
        // Runs on the background sort thread; fills in missing start points before sorting
        for (int j = 0; j < items.size(); j++) {
            int id = items.get(j).value;
            if (id < adapter.app.routeManager.routes.size()) {
                // An x below -90 cannot be a latitude, so it marks a start point not yet filled
                // in. Once set, later sorts skip loading the track.
                if (adapter.app.routeManager.routes.get(id).origin.first < -90) {
                    adapter.app.routeManager.ensureLoaded(id);
                    if (adapter.app.routeManager.routes.get(id).points.size() > 0) {
                        adapter.app.routeManager.routes.get(id).origin.first = adapter.app.routeManager.routes.get(id).points.get(0).latitude;
                        adapter.app.routeManager.routes.get(id).origin.second = adapter.app.routeManager.routes.get(id).points.get(0).longitude;
                    } else {
                        // A route with no points gets 0,0 so the comparator still has a value.
                        adapter.app.routeManager.routes.get(id).origin.first = 0;
                        adapter.app.routeManager.routes.get(id).origin.second = 0;
                    }
                    adapter.app.routeManager.unloadTrackPoints(id);
                }
            }
        }

        Collections.sort(items, new LocationDistanceComparator(this));

        new Handler(Looper.getMainLooper()).post(new LocationSortDoneRunnable(this));
    }
}
