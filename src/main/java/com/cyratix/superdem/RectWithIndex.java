/*
 * Pairs an integer index with its own copy of a rectangle.
 */
package com.cyratix.superdem;

import android.graphics.RectF;

final class RectWithIndex {
    RectF bounds;
    int index;

    public RectWithIndex(RectF a, int i) {
        bounds = new RectF(a);
        index = i;
    }
}
