package com.cyratix.superdem;

import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Pairs an index with its line options.
 */
final class PolylineEntry {
    int index;
    PolylineOptions polyline;

    /**
     * Both values are stored as given, with no checks.
     */
    public PolylineEntry(int index, PolylineOptions polyline) {
        this.index = index;
        this.polyline = polyline;
    }
}
