package com.cyratix.superdem;

/**
 * Callback of PanoramaPropDialog to its activity: the chosen action (0 move, 2 profile) with the
 * type and index of the panorama item it applies to.
 */
interface TripleIntCallback {
    void onPropAction(int action, int type, int index);
}
