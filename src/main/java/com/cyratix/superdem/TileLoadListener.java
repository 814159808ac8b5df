package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * Receives loaded tile bitmaps, loading-state changes and updated tile name lists.
 */
interface TileLoadListener {
    public void onTileLoaded(Bitmap bitmap, Date date, int id, double pixelSize, int zoomLevel);
    public void onLoadingChanged(boolean isLoading);
    public void onTilesUpdated(int maxLevel, PhotoLink names[]);
}
