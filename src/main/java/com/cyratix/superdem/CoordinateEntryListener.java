package com.cyratix.superdem;

/**
 * Receives the coordinate entered in FolderPickerDialog and whether it is a latitude.
 */
public interface CoordinateEntryListener {

    public void onSelection(FileNames.GridCoordinate location, boolean isLatitude);
}
