// Stand-in for Google Maps' TileOverlayOptions (play-services-maps is not served here): the provider and look of a tile layer.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float transparency;
    float zIndex;
    boolean fadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider provider) { this.tileProvider = provider; return this; }
    /** 0 is opaque, 1 fully transparent. */
    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0.0f || transparency > 1.0f) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }
    public TileOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public TileOverlayOptions fadeIn(boolean fadeIn) { this.fadeIn = fadeIn; return this; }
}
