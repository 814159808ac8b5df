package com.cyratix.superdem;

/**
 * A vertex of a saved cross-section line: latitude, longitude, altitude and its flag bits.
 */
final class SectionPoint {
    double lat;
    double lon;
    double alt;
    byte flag;

    public SectionPoint(double lat, double lon, double alt, byte flag) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.flag = flag;
    }
}
