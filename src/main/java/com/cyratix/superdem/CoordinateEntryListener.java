package com.cyratix.superdem;

/**
 * Receives a grid result and an isEdit flag from the caller.
 */
public interface CoordinateEntryListener {

    public void onSelection(FileNames.GridCoordinate location, boolean isEdit);
}
