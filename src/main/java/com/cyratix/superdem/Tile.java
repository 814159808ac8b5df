package com.cyratix.superdem;

/**
 * One tile of a bulk download: the map type it is fetched for, its zoom level and tile x, y.
 */
final class Tile {
    int type;
    int zoom;
    int x;
    int y;

    public Tile(int type, int zoom, int x, int y) {
        this.type = type;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }
}
