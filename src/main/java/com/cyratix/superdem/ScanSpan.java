package com.cyratix.superdem;

/**
 * One scan line span of a triangle being filled: first and last x and the depth at its start.
 */
final class ScanSpan {
    int start;
    int end;
    double depth;

    public ScanSpan(int start, int end, double depth) {
        this.start = start;
        this.end = end;
        this.depth = depth;
    }
}
