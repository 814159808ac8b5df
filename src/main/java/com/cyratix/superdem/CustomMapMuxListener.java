package com.cyratix.superdem;

/**
 * Receives the index of the custom map edited in PropDialogFragment, with its new strength and mux.
 */
public interface CustomMapMuxListener {

    void onSelected(int index, int strength, int mux);

}
