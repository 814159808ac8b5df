// Stand-in for Google Maps' Polygon (play-services-maps is not served here): an area on the map, kept in memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends MapObject {
    final List<LatLng> points;
    final int fillColor;
    final int strokeColor;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.points);
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        zIndex = options.zIndex;
    }
}
