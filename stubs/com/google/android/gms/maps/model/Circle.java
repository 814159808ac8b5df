// Stand-in for Google Maps' Circle (play-services-maps is not served here): a circle on the map, kept in memory.
package com.google.android.gms.maps.model;

public final class Circle extends MapObject {
    private LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center");
        }
        center = options.center;
        radius = options.radius;
        zIndex = options.zIndex;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
