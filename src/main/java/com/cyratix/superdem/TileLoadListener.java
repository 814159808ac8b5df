package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * SmartPhotoView's listener: receives each loaded photo, loading-state changes and the updated photo
 * list of the selected waypoint.
 */
interface TileLoadListener {
    public void onTileLoaded(Bitmap bitmap, Date date, int style, double heading, int direction);
    public void onLoadingChanged(boolean isLoading);
    public void onTilesUpdated(int selectedPosition, PhotoLink entries[]);
}
