/*
 * Holds a latitude/longitude box and an origin for distance checks. setOrigin caches the origin in
 * radians together with its sine and cosine, which destination reads to project a point along a
 * bearing on a sphere of radius earthRadius. isWithinDistance tests points against the box stored
 * by setBounds, measuring through the GeoCalculator. setOrigin must run before destination, since
 * the cached sine and cosine start at 0.
 */
package com.cyratix.superdem;

// ============================================================
// GeoBounds - 地理境界計算
// ============================================================
public class GeoBounds {
    GeoCalculator geodesic = new GeoCalculator();
    double minLat = 0.0;
    double maxLat = 0.0;
    double minLng = 0.0;
    double maxLng = 0.0;
    double originLat = 0.0;
    double originLng = 0.0;
    double earthRadius = 6378137.0;
    double originLatRad = 0.0;
    double originLngRad = 0.0;
    double sinOriginLat = 0.0;
    double cosOriginLat = 0.0;
    double flattening = 0.0;
    double polarRadius = 0.0;
    double lastLat = 0.0;
    double lastLng = 0.0;
    double lastDistance = 0.0;

    /**
     * Spherical destination formula, with angular distance taken as metres / earthRadius and the
     * result returned in degrees. Example: origin latitude 0, bearing 0 and distance
     * earthRadius·π/2 give asin(0 + 1·1·1) = 90°. Longitude is the origin plus the offset without
     * wrapping, so it can pass ±180.
     */
    FileNames.DoublePair destination(double bearing, double distanceMeters) {
        double bearingRad = (bearing * Math.PI) / 180.0;
        double angularDistance = distanceMeters / this.earthRadius;
        double sinBearing = Math.sin(bearingRad);
        double cosBearing = Math.cos(bearingRad);
        double sinAngDist = Math.sin(angularDistance);
        double cosAngDist = Math.cos(angularDistance);
        
        double destLatRad = Math.asin((this.sinOriginLat * cosAngDist) + (this.cosOriginLat * sinAngDist * cosBearing));
        double deltaLng = Math.atan2(sinBearing * sinAngDist, (this.cosOriginLat * cosAngDist) - (this.sinOriginLat * sinAngDist * cosBearing));
        double destLngRad = this.originLngRad + deltaLng;
        
        return new FileNames.DoublePair((destLatRad * 180.0) / Math.PI, (destLngRad * 180.0) / Math.PI);
    }

    /**
     * True when the point lies in the box, edges inclusive, or within distanceMeters of it. Points
     * straight north or south are measured on their own meridian to the nearest latitude edge, and
     * points straight east or west on their own parallel to the nearest longitude edge. Example:
     * for a box of 35–36 N and 139–140 E, the point (36.01, 139.5) is measured from (36, 139.5).
     */
    boolean isWithinDistance(FileNames.DoublePair point, double distanceMeters) {
        if (point.first >= this.minLat && point.first <= this.maxLat && point.second >= this.minLng && point.second <= this.maxLng) {
            return true;
        }
        if (point.first > this.maxLat && point.second >= this.minLng && point.second <= this.maxLng && this.geodesic.distanceByMethod(this.maxLat, point.second, point.first, point.second, 2) <= distanceMeters) {
            return true;
        }
        if (point.first < this.minLat && point.second >= this.minLng && point.second <= this.maxLng && this.geodesic.distanceByMethod(this.minLat, point.second, point.first, point.second, 2) <= distanceMeters) {
            return true;
        }
        if (point.second > this.maxLng && point.first >= this.minLat && point.first <= this.maxLat && this.geodesic.distanceByMethod(point.first, this.maxLng, point.first, point.second, 2) <= distanceMeters) {
            return true;
        }
        if (point.second < this.minLng && point.first >= this.minLat && point.first <= this.maxLat && this.geodesic.distanceByMethod(point.first, this.minLng, point.first, point.second, 2) <= distanceMeters) {
            return true;
        }
        
        // The corners catch diagonal points and are also tried for points that an edge test
        // rejected; any one corner in range is enough.
        FileNames.DoublePair[] corners = new FileNames.DoublePair[] {
            new FileNames.DoublePair(this.minLat, this.minLng),
            new FileNames.DoublePair(this.minLat, this.maxLng),
            new FileNames.DoublePair(this.maxLat, this.minLng),
            new FileNames.DoublePair(this.maxLat, this.maxLng)
        };
        
        for (int i = 0; i < 4; i++) {
            if (this.geodesic.distanceByMethod(corners[i].first, corners[i].second, point.first, point.second, 2) <= distanceMeters) {
                return true;
            }
        }
        return false;
    }

    void setOrigin(double originLat, double originLng) {
        this.originLat = originLat;
        this.originLng = originLng;
        // Reset on every call, so a radius set by hand is overwritten here.
        this.earthRadius = 6378137.0;
        this.flattening = 0.0033528106647474805;
        this.polarRadius = 6378137.0 * (1.0 - 0.0033528106647474805);
        this.originLatRad = (originLat * Math.PI) / 180.0;
        this.originLngRad = (originLng * Math.PI) / 180.0;
        this.sinOriginLat = Math.sin(this.originLatRad);
        this.cosOriginLat = Math.cos(this.originLatRad);
    }

    void setBounds(double minLat, double maxLat, double minLng, double maxLng) {
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLng = minLng;
        this.maxLng = maxLng;
    }
}
