// Stand-in for Google Maps' TileOverlay (play-services-maps is not served here): a tile layer on the map. Like the real one
// it asks its provider, on a worker thread, for the tiles the camera shows and keeps them until its cache is cleared;
// nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TileOverlay extends MapObject {
    private final TileProvider provider;
    private float transparency;
    private final Map<String, Tile> tiles = new HashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tile-overlay");
        t.setDaemon(true);
        return t;
    });

    public TileOverlay(TileOverlayOptions options) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("no tile provider");
        }
        provider = options.tileProvider;
        transparency = options.transparency;
        zIndex = options.zIndex;
    }

    public void clearTileCache() {
        synchronized (tiles) {
            tiles.clear();
        }
    }

    /** Asks the provider for each tile of zoom in x0..x1, y0..y1 that it holds no answer for yet. */
    public void requestTiles(final int zoom, final int x0, final int y0, final int x1, final int y1) {
        if (!isVisible()) return;
        WORKER.execute(() -> {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    String key = zoom + "/" + x + "/" + y;
                    synchronized (tiles) {
                        if (tiles.containsKey(key)) continue;
                    }
                    Tile tile = provider.getTile(x, y, zoom);
                    synchronized (tiles) {
                        tiles.put(key, tile);
                    }
                }
            }
        });
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }
}
