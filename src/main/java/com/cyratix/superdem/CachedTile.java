/*
 * Holds a rendered tile bitmap together with the tile column and row it was drawn for.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;

final class CachedTile
{
    int tileX;
    int tileY;
    Bitmap bitmap;
    
    public CachedTile(final int tileX, final int tileY, final Bitmap bitmap) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.bitmap = bitmap;
    }
}
