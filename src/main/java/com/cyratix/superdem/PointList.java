package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Holds a list of points, created empty in the constructor.
 */
final class PointList {

    ArrayList<FileNames.FloatPair> items;
    ArrayList<FileNames.FloatPair> points;	// the same list, under the name the route editor uses

    public PointList()
    {
        items = new ArrayList<>();
        points = items;
    }
}
