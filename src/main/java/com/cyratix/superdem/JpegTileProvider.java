/*
 * Supplies map tiles by taking bitmaps from mapControl's DEM cache and re-encoding them as JPEG
 * bytes. Zooms below 7 get NO_TILE, and a missing bitmap gives null. Each Tile takes its size from
 * the bitmap itself.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

public class JpegTileProvider implements TileProvider {
    MapControl mapControl = null;
    int tileWidth;
    int tileHeight;
    Paint paint = new Paint();

    public JpegTileProvider(MapControl mapControl, int tileWidth, int tileHeight) {
        this.mapControl = mapControl;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap bmp = null;
        Tile out = null;

        if (zoom < 7) {
            return TileProvider.NO_TILE;
        }

        bmp = mapControl.demCache.getTileBitmap(x, y, zoom, true);

        // Under the Maps TileProvider contract, null means the tile is not available now and may
        // be requested again, unlike NO_TILE, which means there is no tile.
        if (bmp != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 keeps JPEG loss lowest at the cost of larger tiles.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            out = new Tile(bmp.getWidth(), bmp.getHeight(), bos.toByteArray());
        } else {
            out = null;
        }

        return out;
    }
}
