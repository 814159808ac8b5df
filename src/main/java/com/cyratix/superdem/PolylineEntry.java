package com.cyratix.superdem;

import com.google.android.gms.maps.model.p;

/**
 * Pairs an index with its line options.
 */
final class PolylineEntry {
    int index;
    p polyline;

    /**
     * Both values are stored as given, with no checks.
     */
    public PolylineEntry(int index, p polyline) {
        this.index = index;
        this.polyline = polyline;
    }
}
