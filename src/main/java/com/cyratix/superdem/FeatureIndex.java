/*
 * Mutable holder for two ints, x and y, set by the constructor.
 */
package com.cyratix.superdem;

final class FeatureIndex {
    int x = 0;
    int y = 0;

    public FeatureIndex(int first, int second) {
        this.x = first;
        this.y = second;
    }
}
