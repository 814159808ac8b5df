/*
 * Declares a two-method callback for start and stop events.
 */
package com.cyratix.superdem;

interface HistoryButtonListener {
    void onStart();
    void onStop();
}
