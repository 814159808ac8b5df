/*
 * Callbacks for map start, stop and reset, viewport bounds in radians with zoom and timestamp,
 * position updates, and string results or failures.
 */
package com.cyratix.superdem;

interface MapListener {

    void onStart();

    void onStop();

    void onReset();

    void onViewportChanged(double zoom, long timestamp,
                           double minLatRadian, double maxLatRadian, double minLonRadian, double maxLonRadian);

    void onPositionChanged(double latitude, double longitude);

    void onResult(String s);

    void onFailure(String s);

}
