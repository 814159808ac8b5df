/*
 * Callback for a chosen track point with its on-screen x and y.
 */
package com.cyratix.superdem;

public interface PointSelectionListener {
    void onPointSelected(TrackPoint trackPoint, int screenX, int screenY);
}
