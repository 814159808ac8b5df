package com.cyratix.superdem;

/**
 * Receives a grid result and an isEdit flag from the caller.
 */
public interface SelectionListener6 {

    public void onSelection(FileNames.GridCoordinate location, boolean isEdit);
}
