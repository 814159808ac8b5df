package com.cyratix.superdem;

/**
 * Receives a selection as start, group and index values.
 */
public interface SelectionListener4 {

    void onSelected(int start, int group, int index);

}
