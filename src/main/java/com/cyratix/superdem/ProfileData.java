package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * A saved line-of-sight profile (見通し) of ProfileStore: a transient mark (dirty), whether it is
 * shown on the map, its name, its time in ms and its points.
 */
final class ProfileData {
    boolean dirty;
    boolean visible;
    String name;
    long time;
    ArrayList<FileNames.ValueTriple> points;

    public ProfileData(boolean dirty, boolean visible, String name, long time, ArrayList<FileNames.ValueTriple> points) {
        this.dirty = dirty;
        this.visible = visible;
        this.name = name;
        this.time = time;
        this.points = points;
    }
}
