/*
 * Callback that hands one int index to whoever implements it.
 */
package com.cyratix.superdem;

// Callback Interface
public interface IndexListener {
    void onIndex(int index);
}
