package com.cyratix.superdem;

/**
 * GpxImportReceiver's listener: a latitude and longitude with either a place name or the track,
 * route and waypoint counts.
 */
interface PointCallback {

    void onNamedPoint(double latitude, double longitude, String name);

    void onPointPosition(double latitude, double longitude, int trackCount, int routeCount, int waypointCount);
}
