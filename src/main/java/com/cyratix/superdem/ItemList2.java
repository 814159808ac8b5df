package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * Holds a list of points, created empty in the constructor.
 */
final class ItemList2 {

    ArrayList<GeoUtils.PointF2> items;

    public ItemList2()
    {
        items = new ArrayList<>();
    }
}
