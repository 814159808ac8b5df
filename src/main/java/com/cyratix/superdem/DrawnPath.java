package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * A path drawn freehand on the map: its points and the style it was drawn with.
 */
final class DrawnPath {
    ArrayList<TrackPoint> points;
    FeatureStyle style;

    public DrawnPath(ArrayList<TrackPoint> points, FeatureStyle style) {
        this.points = points;
        this.style = style;
    }
}
