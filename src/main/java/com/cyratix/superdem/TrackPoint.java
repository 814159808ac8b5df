package com.cyratix.superdem;

import java.util.Date;

/**
 * Point of a track: coordinates, altitude and timestamp.
 */
final class TrackPoint {
    double latitude, longitude, altitude;
    long time;
    double heading, speed;
    int accuracy, icon;
    String name, reading, memo, comment;
    byte flags;

    public TrackPoint(final double latitude, final double longitude,
                      final Date date, final double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Only the Date's milliseconds are kept, so later changes to the caller's object do not
        // reach this point. date must be non-null.
        this.time = date.getTime();
        this.altitude = altitude;
    }

    public TrackPoint(double latitude, double longitude, double altitude, double heading, double speed, long time,
                      int accuracy, String name, String reading, String memo, int icon, byte flags, String comment) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.heading = heading;
        this.speed = speed;
        this.time = time;
        this.accuracy = accuracy;
        this.name = name;
        this.reading = reading;
        this.memo = memo;
        this.icon = icon;
        this.flags = flags;
        this.comment = comment;
    }

    /**
     * Bytes of the fixed-width part of one point in a track file as TrackStore.writePoints writes
     * it: the five position doubles, time, accuracy, icon and flags. The strings add to it.
     */
    static int recordSize() {
        return 5 * 8 + 8 + 4 + 4 + 1;
    }
}
