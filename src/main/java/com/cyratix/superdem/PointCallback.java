package com.cyratix.superdem;

/**
 * Receives a point as x, y with either a string or three ints.
 */
interface PointCallback {

    void onNamedPoint(double x, double y, String s);

    void onPointPosition(double x, double y, int a, int b, int c);
}
