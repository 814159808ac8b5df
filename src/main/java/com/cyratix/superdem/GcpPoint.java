package com.cyratix.superdem;

/**
 * Ground control point of a scanned map: a position in degrees and the matching pixel x, y of
 * the map image.
 */
final class GcpPoint {
    double lat;
    double lon;
    double x;
    double y;

    public GcpPoint(double lat, double lon, double x, double y) {
        this.lat = lat;
        this.lon = lon;
        this.x = x;
        this.y = y;
    }
}
