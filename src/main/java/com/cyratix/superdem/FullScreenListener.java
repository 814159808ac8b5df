/*
 * Declares a single no-argument callback, onComplete.
 */
package com.cyratix.superdem;

interface FullScreenListener {
    void onComplete();
}
