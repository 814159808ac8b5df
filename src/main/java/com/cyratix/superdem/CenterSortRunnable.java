package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Background step of the centre sort. The map centre was captured when it was posted, so panning
 * during the sort doesn't change the order.
 */
class CenterSortRunnable implements Runnable {
    final RouteListAdapter adapter;
    final double lat;
    final double lon;
    // copy of displayList taken on the main thread, sorted here and put in place by the done task
    final ArrayList<IntWrapper> items;
    // the list's rebuild count when the copy was taken; the done task drops a copy the list outgrew
    final int generation;

    CenterSortRunnable(RouteListAdapter adapter, double lat, double lon) {
        this.adapter = adapter;
        this.lat = lat;
        this.lon = lon;
        items = new ArrayList<>(adapter.displayList);
        generation = adapter.sortGeneration;
    }

    @Override
    public void run() {
        for (int j = 0; j < items.size(); j++) {
            int id = items.get(j).value;
            if (id < adapter.app.routeManager.routes.size()) {
                // x below -90 marks a start point not yet filled in. It is taken from the first
                // track point, or 0,0 for an empty track.
                if (adapter.app.routeManager.routes.get(id).origin.first < -90) {
                    adapter.app.routeManager.ensureLoaded(id);
                    if (adapter.app.routeManager.routes.get(id).points.size() > 0) {
                        adapter.app.routeManager.routes.get(id).origin.first = adapter.app.routeManager.routes.get(id).points.get(0).latitude;
                        adapter.app.routeManager.routes.get(id).origin.second = adapter.app.routeManager.routes.get(id).points.get(0).longitude;
                    } else {
                        adapter.app.routeManager.routes.get(id).origin.first = 0;
                        adapter.app.routeManager.routes.get(id).origin.second = 0;
                    }
                    // Points are loaded only to read the start point and are unloaded straight
                    // after.
                    adapter.app.routeManager.unloadTrackPoints(id);
                }
            }
        }

        Collections.sort(items, new CenterDistanceComparator(this));

        new Handler(Looper.getMainLooper()).post(new CenterSortDoneRunnable(this));
    }
}
