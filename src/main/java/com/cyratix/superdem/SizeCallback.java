package com.cyratix.superdem;

/**
 * PhotoPlayView's listener: a step to the next (1) or previous (-1) photo, or the info button, each
 * with the view's style.
 */
interface SizeCallback {
    void onPhotoStep(int step, int style);
    void onInfoClick(int style);
}
