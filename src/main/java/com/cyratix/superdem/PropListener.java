/*
 * Callback for a chosen strength value and a mux string.
 */
package com.cyratix.superdem;

interface PropListener {
    void onStrengthChosen(int strength);
    void onMuxChosen(String mux);
}
