package com.cyratix.superdem;

/**
 * A vertex of the panorama mesh in model space, with the elevation (in cm, -999900 when none)
 * it carries through the renderer.
 */
final class Point4 {
    double x;
    double y;
    double z;
    int value;

    public Point4(double x, double y, double z, int value) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.value = value;
    }
}
