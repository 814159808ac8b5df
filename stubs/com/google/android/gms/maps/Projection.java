// Stand-in for Google Maps' Projection (play-services-maps is not served here): converts between screen pixels and
// latitude/longitude with a Web-Mercator transform of the camera (256 dp world at zoom 0, target at the view centre,
// bearing turns the map; tilt is ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int width;
    private final int height;
    /** World size in pixels at the camera's zoom. */
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double cos;
    private final double sin;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        double b = Math.toRadians(camera.bearing);
        this.cos = Math.cos(b);
        this.sin = Math.sin(b);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        // Web Mercator stops at about 85.05°.
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // Take the shorter way round the world.
        if (dx > worldSize / 2.0) dx -= worldSize;
        if (dx < -worldSize / 2.0) dx += worldSize;
        double dy = worldY(location.latitude) - centerY;
        // Bearing b means the top of the screen points b degrees clockwise from north.
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - width / 2.0;
        double sy = point.y - height / 2.0;
        double wx = centerX + sx * cos - sy * sin;
        double wy = centerY + sx * sin + sy * cos;
        double longitude = wx / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1.0 - 2.0 * wy / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(
                fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, height)),
                fromScreenLocation(new Point(0, 0)),
                fromScreenLocation(new Point(width, 0)));
    }
}
