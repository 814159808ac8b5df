/*
 * Holds one initial-viewpoint record as plain mutable fields: file and display names, a memo, a
 * position, camera angles, fields of view, zoom and distance, flags, times and trail settings. One
 * constructor copies another record; the other builds a record from separate values with the
 * position given as a ValueTriple. Both put the position into a new Vector3, so a record never
 * shares its position object with the source it was built from.
 */
package com.cyratix.superdem;

/**
 * PanoramaData は、初期視点レコードを表す構造体です。
 */
final class PanoramaData {
    boolean checked;
    String fileName;
    String name;
    String memo;
    Vector3 position;
    double ground, heading, pitch;
    double roll, horizontalFov, verticalFov;
    double zoom, distance;
    boolean selectable;
    long time;
    double magnitude;
    boolean waypoint;
    boolean astro;
    boolean trail;
    double trailDuration;
    double trailGap;
    long astroTime;

    /***
     * コピーコンストラクター
     * @param orig コピー元オブジェクト
     */
    public PanoramaData(PanoramaData orig) {
        // Copies every field one by one; a field added to the class must also be added here and to
        // the other constructor, or copies will lose it.
        checked = orig.checked;
        fileName = orig.fileName;
        name = orig.name;
        memo = orig.memo;
        // position gets a fresh Vector3, so the copy and orig can change their positions
        // independently; the strings are shared as the same immutable objects. A null position
        // throws NullPointerException.
        position = new Vector3(orig.position.x, orig.position.y, orig.position.z);
        ground = orig.ground;
        heading = orig.heading;
        pitch = orig.pitch;
        roll = orig.roll;
        horizontalFov = orig.horizontalFov;
        verticalFov = orig.verticalFov;
        zoom = orig.zoom;
        distance = orig.distance;
        selectable = orig.selectable;
        time = orig.time;
        magnitude = orig.magnitude;
        waypoint = orig.waypoint;
        astro = orig.astro;
        trail = orig.trail;
        trailDuration = orig.trailDuration;
        trailGap = orig.trailGap;
        astroTime = orig.astroTime;
    }

    /***
     * コンストラクター（position はコピーして保持する）
     */
    public PanoramaData(boolean checked, String fileName, String name, String memo, FileNames.ValueTriple position,
                 double ground, double heading, double pitch,
                 double roll, double horizontalFov, double verticalFov,
                 double zoom, double distance,boolean selectable,
                 long time, double magnitude,
                 boolean waypoint, boolean astro, boolean trail,
                 double trailDuration, double trailGap, long astroTime) {
        // Parameters map to fields in the same order. ValueTriple first, second and third become
        // the Vector3 x, y and z.
        this.checked = checked;
        this.fileName = fileName;
        this.name = name;
        this.memo = memo;
        // Copying here means later changes to the caller's ValueTriple do not reach this record.
        this.position = new Vector3(position.first, position.second, position.third);
        this.ground = ground;
        this.heading = heading;
        this.pitch = pitch;
        this.roll = roll;
        this.horizontalFov = horizontalFov;
        this.verticalFov = verticalFov;
        this.zoom = zoom;
        this.distance = distance;
        this.selectable = selectable;
        this.time = time;
        this.magnitude = magnitude;
        this.waypoint = waypoint;
        this.astro = astro;
        this.trail = trail;
        this.trailDuration = trailDuration;
        this.trailGap = trailGap;
        this.astroTime = astroTime;
    }
}
