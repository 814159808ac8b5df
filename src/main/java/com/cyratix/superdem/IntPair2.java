package com.cyratix.superdem;

/**
 * Holder for two int values.
 */
final class IntPair2 {
    int first = 0;
    int second = 0;

    public IntPair2(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
