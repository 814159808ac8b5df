// Stand-in for Google Maps' PolygonOptions (play-services-maps is not served here): the outline and look of an area.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained setters store the outline points, in the order added, and the look in fields that
 * Polygon reads when built.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor;
    int strokeColor = 0xff000000;
    float strokeWidth = 10.0f;
    float zIndex;
    boolean clickable;
    boolean geodesic;

    public PolygonOptions add(LatLng point) { points.add(point); return this; }
    public PolygonOptions fillColor(int color) { this.fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { this.strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
    public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolygonOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
    public PolygonOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
}
