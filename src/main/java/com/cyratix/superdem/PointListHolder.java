package com.cyratix.superdem;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * PointListHolder
 *
 * Holds a list of map model items (com.google.android.gms.maps.model.Marker).
 */

final class PointListHolder {
    ArrayList<Marker> points;

    /**
     * Constructor
     * Parameters:
     * - arrayList: the list to store
     * Behavior:
     * - Stores the passed list as the 'points' field for later use
     */
    public PointListHolder(ArrayList<Marker> arrayList) {
        // The reference is stored, not a copy, so later edits by the caller remain visible through
        // points.
        this.points = arrayList;
    }
}
