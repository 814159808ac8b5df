package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

// sort by map center in background
class SectionCenterSortTask implements Runnable {
    final SectionDataAdapter adapter;
    final double centerLat;
    final double centerLon;
    // copy of visibleItems taken on the main thread, sorted here and put in place by the done task
    final ArrayList<IntWrapper> items;
    
    
    SectionCenterSortTask(SectionDataAdapter a, double lat, double lon) {
        adapter = a;
        centerLat = lat;
        centerLon = lon;
        items = new ArrayList<>(a.visibleItems);
        }
    
    
    /**
     * Runs on sortThread. Only the copy is sorted here, as the main thread reads and rebuilds
     * visibleItems meanwhile; the done task sets ready when it puts the copy in place.
     */
    public void run() {
        Collections.sort(items, new SectionCenterComparator(this));
        new Handler(Looper.getMainLooper()).post(new SectionCenterSortDone(this));
        }
    }
