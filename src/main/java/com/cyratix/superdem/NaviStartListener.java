/*
 * Callback that hands an int position together with a boolean select flag.
 */
package com.cyratix.superdem;

// Callback interface
public interface NaviStartListener {
    void onSelect(int position, boolean select);
}
