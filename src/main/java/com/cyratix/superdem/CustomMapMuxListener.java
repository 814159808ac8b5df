package com.cyratix.superdem;

/**
 * Receives a selection as start, group and index values.
 */
public interface CustomMapMuxListener {

    void onSelected(int start, int group, int index);

}
