package com.cyratix.superdem;

/**
 * Optional latitude/longitude rectangle a search is limited to. When enabled is false the bounds
 * are not applied.
 */
final class SearchBounds {
    boolean enabled;
    double minLat;
    double maxLat;
    double minLon;
    double maxLon;

    public SearchBounds(boolean enabled, double minLat, double maxLat, double minLon, double maxLon) {
        this.enabled = enabled;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
    }
}
