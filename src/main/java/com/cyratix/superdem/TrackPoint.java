package com.cyratix.superdem;

import java.util.Date;

/**
 * Point of a track: coordinates, altitude and timestamp.
 */
final class TrackPoint {
    double latitude, longitude, altitude;
    Date time;

    public TrackPoint(final double latitude, final double longitude,
                      final Date date, final double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // The Date is copied, so later changes to the caller's object do not reach this point.
        // date must be non-null.
        this.time = new Date(date.getTime());
        this.altitude = altitude;
    }
}
