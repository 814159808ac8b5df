package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

// sort by map center in background
class SectionCenterSortTask implements Runnable {
    final SectionDataAdapter adapter;
    final double centerLat;
    final double centerLon;
    
    
    SectionCenterSortTask(SectionDataAdapter a, double lat, double lon) {
        adapter = a;
        centerLat = lat;
        centerLon = lon;
        }
    
    
    /**
     * Runs on sortThread. ready is set before the done task is posted to the main thread.
     */
    public void run() {
        Collections.sort(adapter.visibleItems, new SectionCenterComparator(this));
        adapter.ready = true;
        new Handler(Looper.getMainLooper()).post(new SectionCenterSortDone(this));
        }
    }
