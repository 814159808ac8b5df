/*
 * Mutable holder of two doubles, set by the constructor and read directly.
 */
package com.cyratix.superdem;

final class DoublePair{
    double first;
    double second;

    public DoublePair(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
