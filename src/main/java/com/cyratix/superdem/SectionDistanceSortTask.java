package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

// sort by distance in background
class SectionDistanceSortTask implements Runnable {
    final SectionDataAdapter adapter;
    final double centerLat;
    final double centerLon;
    
    
    SectionDistanceSortTask(SectionDataAdapter a, double lat, double lon) {
        adapter = a;
        centerLat = lat;
        centerLon = lon;
        }
    
    
    /**
     * Runs on sortThread. ready is set before posting, so buttons accept taps as soon as the main
     * thread refreshes the list.
     */
    public void run() {
        Collections.sort(adapter.visibleItems, new SectionDistanceComparator(this));
        adapter.ready = true;
        new Handler(Looper.getMainLooper()).post(new SectionDistanceSortDone(this));
        }
    }
