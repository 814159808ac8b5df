package com.cyratix.superdem;

/**
 * A mesh triangle: indexes of its three vertices, its occlusion state and one value per side.
 */
final class Triangle {
    int v0;
    int v1;
    int v2;
    int occluded;
    int side0;
    int side1;
    int side2;

    public Triangle(int v0, int v1, int v2, int occluded, int side0, int side1, int side2) {
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
        this.occluded = occluded;
        this.side0 = side0;
        this.side1 = side1;
        this.side2 = side2;
    }
}
