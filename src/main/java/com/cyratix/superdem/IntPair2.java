package com.cyratix.superdem;

/**
 * Holder for two int values.
 */
final class IntPair2 {
    int x = 0;
    int y = 0;

    public IntPair2(int first, int second) {
        this.x = first;
        this.y = second;
    }
}
