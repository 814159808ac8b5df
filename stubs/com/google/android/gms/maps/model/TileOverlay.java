// Stand-in for Google Maps' TileOverlay (play-services-maps is not served here): a tile layer on the map, kept in memory; nothing is drawn.
package com.google.android.gms.maps.model;

public final class TileOverlay extends MapObject {
    private final TileProvider provider;
    private float transparency;

    public TileOverlay(TileOverlayOptions options) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("no tile provider");
        }
        provider = options.tileProvider;
        transparency = options.transparency;
        zIndex = options.zIndex;
    }

    public void clearTileCache() {
        // This stand-in draws no tiles, so it holds none to drop.
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
