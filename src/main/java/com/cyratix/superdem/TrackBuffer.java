package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Both fields are created up front, so neither starts out null.
 */
final class TrackBuffer {

    PathGroup current = new PathGroup();
    ArrayList<PathGroup> points = new ArrayList<>();

    public TrackBuffer() {
    }
}
