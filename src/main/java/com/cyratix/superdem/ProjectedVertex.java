package com.cyratix.superdem;

/**
 * A vertex after projection to the screen: screen x and y, depth (distance from the viewer,
 * negative behind it), the homogeneous w and the value carried from its Point4.
 */
final class ProjectedVertex {
    double x;
    double y;
    double depth;
    double w;
    int value;

    public ProjectedVertex(double x, double y, double depth, double w, int value) {
        this.x = x;
        this.y = y;
        this.depth = depth;
        this.w = w;
        this.value = value;
    }
}
