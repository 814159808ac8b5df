/*
 * Holds a mutable pair of integers named first and second.
 */
package com.cyratix.superdem;

final class PanoramaBlock
{
    int first;
    int second;
    public PanoramaBlock(int first, int second)
    {
        this.first = first;
        this.second = second;
    }
}
