/*
 * Mutable pair of longs held in fields first and second.
 */
package com.cyratix.superdem;

final class LongPair {
    long first;
    long second;

    public LongPair(long x, long y) {
        this.first = x;
        this.second = y;
    }
}
