package com.cyratix.superdem;

/**
 * A point as it is read from or written to a GDB file: position, heading and time, the opacity
 * (GDB datum byte), name, reading and memo, the point kind, icon number, flags and its index in
 * the list.
 */
final class GdbPoint {
    double latitude;
    double longitude;
    double altitude;
    double heading;
    long time;
    int opacity;
    String name;
    String reading;
    String memo;
    byte kind;
    int icon;
    int flags;
    int index;

    public GdbPoint(double latitude, double longitude, double altitude, double heading, long time, int opacity,
                     String name, String reading, String memo, byte kind, int icon, int flags, int index) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.heading = heading;
        this.time = time;
        this.opacity = opacity;
        this.name = name;
        this.reading = reading;
        this.memo = memo;
        this.kind = kind;
        this.icon = icon;
        this.flags = flags;
        this.index = index;
    }
}
