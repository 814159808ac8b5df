package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * A saved cross-section (断面図) of SectionStore: whether it is temporary (never saved), whether it
 * is locked, its name, its time in ms and its line points.
 */
final class SectionData {
    boolean temporary;
    boolean locked;
    String name;
    long time;
    ArrayList<SectionPoint> points;

    public SectionData(boolean temporary, boolean locked, String name, long time, ArrayList<SectionPoint> points) {
        this.temporary = temporary;
        this.locked = locked;
        this.name = name;
        this.time = time;
        this.points = points;
    }
}
