package com.cyratix.superdem;

/**
 * Called with a new width and height, or with a newly shown page index.
 */
interface SizeCallback {
    void onSizeChanged(int w, int h);
    void onPageChanged(int index);
}
