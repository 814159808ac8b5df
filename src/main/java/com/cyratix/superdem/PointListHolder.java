package com.cyratix.superdem;

import com.google.android.gms.maps.model.i;

import java.util.ArrayList;

/**
 * PointListHolder
 *
 * Holds a list of map model items (com.google.android.gms.maps.model.i).
 */

final class PointListHolder {
    ArrayList<i> points;

    /**
     * Constructor
     * Parameters:
     * - arrayList: the list to store
     * Behavior:
     * - Stores the passed list as the 'points' field for later use
     */
    public PointListHolder(ArrayList<i> arrayList) {
        // The reference is stored, not a copy, so later edits by the caller remain visible through
        // points.
        this.points = arrayList;
    }
}
