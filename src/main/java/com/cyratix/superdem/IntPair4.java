package com.cyratix.superdem;

/**
 * Plain mutable holder for two ints. The fields are assigned freely.
 */
final class IntPair4
{
    int first;
    int second;
    public IntPair4(int first, int second)
    {
        this.first = first;
        this.second = second;
    }
}
