// Stand-in for Google Maps' Tile (play-services-maps is not served here): one encoded tile image.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    /** Encoded image (PNG or JPEG); null for "no tile". */
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
