package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * One track (type 0) or route (type 1) as TrackStore keeps it in TrackTable.dat: file, name and
 * memo, folder (category), colour and line width, start and end time, rate, length and point
 * count. points is filled only while the track is loaded.
 */
final class Track {
    boolean selected;
    boolean visible;
    int category;
    int type;
    boolean hasTimestamps;
    String fileName;
    boolean loaded;
    String name;
    byte red;
    byte green;
    byte blue;
    byte alpha;
    int lineWidth;
    long startTime;
    long endTime;
    String memo;
    int rate;
    double length;
    int pointCount;
    FileNames.DoublePair origin;
    ArrayList<TrackPoint> points;

    public Track(boolean selected, boolean visible, int category, int type, boolean hasTimestamps, String fileName,
                 boolean loaded, String name, byte red, byte green, byte blue, byte alpha, int lineWidth,
                 long startTime, long endTime, String memo, int rate, double length, int pointCount,
                 FileNames.DoublePair origin, ArrayList<TrackPoint> points) {
        this.selected = selected;
        this.visible = visible;
        this.category = category;
        this.type = type;
        this.hasTimestamps = hasTimestamps;
        this.fileName = fileName;
        this.loaded = loaded;
        this.name = name;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.lineWidth = lineWidth;
        this.startTime = startTime;
        this.endTime = endTime;
        this.memo = memo;
        this.rate = rate;
        this.length = length;
        this.pointCount = pointCount;
        this.origin = origin;
        this.points = points;
    }
}
