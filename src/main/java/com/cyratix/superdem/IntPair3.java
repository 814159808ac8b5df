/*
 * Mutable pair of ints held in fields first and second.
 */
package com.cyratix.superdem;

final class IntPair3 {
    int first;
    int second;


    public IntPair3(int x, int y) {
        this.first = x;
        this.second = y;
    }
}
