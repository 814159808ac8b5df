package com.cyratix.superdem;

/**
 * One waypoint as TrackStore keeps it in Waypoint.dat: name, reading and memo, position and
 * heading, time, accuracies, icon, folder (category), visibility and mark flags, and the photos
 * attached to it (null when none).
 */
final class Waypoint {
    boolean selected;
    boolean visible;
    int category;
    String name;
    String reading;
    String memo;
    double latitude;
    double longitude;
    double altitude;
    double heading;
    long time;
    double horizontalAccuracy;
    double verticalAccuracy;
    int icon;
    boolean marked;
    String comment;
    PhotoLink[] attachments;

    public Waypoint(boolean selected, boolean visible, int category, String name, String reading, String memo,
                    double latitude, double longitude, double altitude, double heading, long time,
                    double horizontalAccuracy, double verticalAccuracy, int icon, boolean marked, String comment,
                    PhotoLink[] attachments) {
        this.selected = selected;
        this.visible = visible;
        this.category = category;
        this.name = name;
        this.reading = reading;
        this.memo = memo;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.heading = heading;
        this.time = time;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.icon = icon;
        this.marked = marked;
        this.comment = comment;
        this.attachments = attachments;
    }

    /**
     * Bytes of the fixed-width part of one record in Waypoint.dat: visible, category, the four
     * position doubles, time, both accuracies, icon and marked. Strings and attachments add to it.
     */
    static int recordSize() {
        return 1 + 4 + 4 * 8 + 8 + 2 * 8 + 4 + 1;
    }
}
