package com.cyratix.superdem;

/**
 * A depth span of the software renderer: two screen positions with their depths. G3dExe keeps
 * a pool of these, made once with zeros.
 */
final class DepthRange {
    double startX;
    double startDepth;
    double endX;
    double endDepth;

    public DepthRange(double startX, double startDepth, double endX, double endDepth) {
        this.startX = startX;
        this.startDepth = startDepth;
        this.endX = endX;
        this.endDepth = endDepth;
    }
}
