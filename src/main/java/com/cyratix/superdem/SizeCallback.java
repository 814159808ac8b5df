package com.cyratix.superdem;

/**
 * PhotoPlayView's listener: a step to the next (1) or previous (-1) photo, or the info button, each
 * with the view's style.
 */
interface SizeCallback {
    void onSizeChanged(int step, int style);
    void onPageChanged(int style);
}
