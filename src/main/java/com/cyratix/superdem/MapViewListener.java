/*
 * Listener for map view completion and for view changes with position and counts.
 */
package com.cyratix.superdem;

public interface MapViewListener {
    void onDone(ResultCallback<Boolean> callback);

    void onViewChanged(boolean changed, double lat, double lon, int trackCount, int routeCount, int waypointCount);
}
