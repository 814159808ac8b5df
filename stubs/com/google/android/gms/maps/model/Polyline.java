// Stand-in for Google Maps' Polyline (play-services-maps is not served here): a line on the map, kept in memory.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean clickable;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        visible = options.visible;
        clickable = options.clickable;
    }

    /** A copy, as the caller may change it. */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public void setColor(int color) { this.color = color; }
    public void setWidth(float width) { this.width = width; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isClickable() { return clickable; }
    public float getWidth() { return width; }
}
