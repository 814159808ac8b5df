package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * One polygon: its outer ring and its holes. Both fields are created up front, so neither starts
 * out null.
 */
final class TrackBuffer {

    PointList outer = new PointList();
    ArrayList<PointList> holes = new ArrayList<>();

    public TrackBuffer() {
    }
}
