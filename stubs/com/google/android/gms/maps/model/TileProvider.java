// Stand-in for Google Maps' TileProvider (play-services-maps is not served here): supplies the tiles of a tile overlay.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at a position. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
