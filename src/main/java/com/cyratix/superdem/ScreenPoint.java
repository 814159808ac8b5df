package com.cyratix.superdem;

/**
 * A corner of a triangle on the screen: pixel x and y and its depth z.
 */
final class ScreenPoint {
    int x;
    int y;
    int z;

    public ScreenPoint(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
