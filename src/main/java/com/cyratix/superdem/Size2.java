/*
 * Mutable pair of integer width and height values.
 */
package com.cyratix.superdem;

 final class Size2 {
    int width;
    int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
