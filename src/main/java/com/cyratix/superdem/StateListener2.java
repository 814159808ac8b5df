package com.cyratix.superdem;

/**
 * Listener with two calls: onStart when something begins, onStop when it ends.
 */
interface StateListener2 {
    void onStart();
    void onStop();
}
