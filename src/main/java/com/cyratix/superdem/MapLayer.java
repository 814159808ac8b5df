/*
 * Turns elevation tiles into colored 256×256 bitmaps using the palette selected in PaletteManager,
 * and tracks which palette is active. getTile renders tiles up to zoom 14 directly; above 14 it
 * crops the matching part of the zoom-14 ancestor and scales it up. renderTile gets elevations via
 * getTileData from mapControl.demMap and colors them with buildColorTile, or falls back to
 * buildEmptyTile. The active palette name is kept under the preference key PaletteTileLayer.name,
 * and load restores it. selectPalette and saveCurrentPalette must be called as a pair: the first
 * swaps in an editable copy, the second restores the previous palette and map style.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MapLayer {

    SuperDemApplication app = null;
    private boolean visible = false;
    public PaletteManager palettes = new PaletteManager();
    /**
     * Must be assigned before getTile, selectPalette or saveCurrentPalette are called, since they
     * dereference it without a null check.
     */
    MapControl mapControl = null;
    /**
     * renderTile's crop math uses a fixed 256, so the crop only matches the parent bitmap while
     * these stay 256.
     */
    private int tileWidth = 256;
    private int tileHeight = 256;

    private String paletteName = "";
    /**
     * Palette name that was active before selectPalette; saveCurrentPalette makes it active again.
     */
    private String pendingName = "";
    /**
     * Map style bgGamma saved by selectPalette and written back by saveCurrentPalette.
     */
    private int savedIndex = 0;

    public MapLayer() {
        init();
    }

    /**
     * Seeds the palette list with every bundled palette and preset when no palettes are stored.
     */
    void loadDefaultsIfEmpty() {
        if (palettes.palettes.size() == 0) {
            loadPalettes(-1);
        }
    }

    /**
     * Converts a row-major array of elevations into RGBA bytes, 4 per pixel, and wraps them in a
     * bitmap; returns null if allocation fails or the array has the wrong length.
     */
    Bitmap buildColorTile(final int[] elevations) {
        int lengthColors = tileWidth * 4 * tileHeight;
        ByteBuffer buffer = null;
        try {
            buffer = ByteBuffer.allocate(lengthColors);
        } catch (Exception e) {
            return null;
        }
        byte[] buf = null;
        if (buffer != null) {
            buf = buffer.array();
        }

        // With 256×256 tiles the array must hold exactly 65536 values; any other length returns
        // null before the palette lock is taken.
        if (elevations.length != tileWidth * tileHeight) return null;
        int offset = 0;
        int index = 0;

        // The palette lock is held for the whole loop and released in finally, so a throw from
        // getColor cannot leave it held.
        palettes.acquireLock();
        try {

        int x, y;
        for (y = 0; y < tileHeight; ++y) {
            for (x = 0; x < tileWidth; ++x) {
                // 0.01m単位で指定される。
                FileNames.IntTriple col;
                int elevation = elevations[index];
                // values at or below -999900 mark missing data
                if (elevation <= -999900) {
                    col = palettes.sampleResColor();
                } else {
                    // Dividing by 100 turns the stored value into metres, e.g. 123456 becomes
                    // 1234.56 m before the palette lookup.
                    col = palettes.getColor(elevation / 100.0);
                }
                buf[offset++] = (byte)(col.first & 0xff); //r
                buf[offset++] = (byte)(col.second & 0xff); //g
                buf[offset++] = (byte)(col.third & 0xff); //b
                buf[offset++] = (byte)0xff; //a
                ++index;
            }
        }
        } finally {
            palettes.releaseLock();
        }

        return toBitmap(buf, tileWidth, tileHeight);
    }

    /**
     * Fills a whole tile with the single color from sampleResColor, the same color buildColorTile
     * uses for missing samples.
     */
    Bitmap buildEmptyTile() {
        int lengthColors = tileWidth * 4 * tileHeight;
        ByteBuffer buffer = null;
        try {
            buffer = ByteBuffer.allocate(lengthColors);
        } catch (Exception e) {
            return null;
        }
        byte[] buf = null;
        if (buffer != null) {
            buf = buffer.array();
        }
        int offset = 0;

        // The lock is held only while the color is read, since the fill loop uses the local copy.
        palettes.acquireLock();
        FileNames.IntTriple col = palettes.sampleResColor();
        palettes.releaseLock();

        int x, y;
        for (y = 0; y < tileHeight; ++y) {
            for (x = 0; x < tileWidth; ++x) {
                buf[offset++] = (byte)(col.first & 0xff); //r
                buf[offset++] = (byte)(col.second & 0xff); //g
                buf[offset++] = (byte)(col.third & 0xff); //b
                buf[offset++] = (byte)0xff; //a
            }
        }
        return toBitmap(buf, tileWidth, tileHeight);
    }

    void setVisible(boolean b) {
        this.visible = b;
    }

    ArrayList<String> getPaletteNames() {
        return palettes.getPaletteNames();
    }

    /**
     * Position of the active palette name in the palette list, as reported by indexOfPalette.
     */
    int findPaletteIndex() {
        return palettes.indexOfPalette(paletteName);
    }

    /**
     * Tries three sources on demMap: loadTile for a known, downloaded tile; getTileData for a
     * known but not downloaded tile; loadTile again when the tile is unknown. Returns null when
     * the chosen source yields nothing.
     */
    int[] getTileData(int x, int y, int z) {
        if (this.mapControl.demMap.hasTile(x, y, z)) {
            if (this.mapControl.demMap.isDownloaded(x, y, z)) {
                int[] data = this.mapControl.demMap.loadTile(x, y, z);
                if (data != null) {
                    return data;
                }
            } else {
                int[] data = this.mapControl.demMap.getTileData(x, y, z);
                if (data != null) {
                    return data;
                }
            }
        } else {
            int[] data = this.mapControl.demMap.loadTile(x, y, z);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    Bitmap getTile(int x, int y, int z) {
        // Above zoom 14 the tile is cut from its zoom-14 ancestor rather than fetched at its own
        // zoom.
        int baseZoom = z <= 14 ? -1 : 14;
        return renderTile(x, y, z, baseZoom);
    }

    /**
     * ARGB_8888 keeps each pixel in memory as R, G, B, A bytes, which is the order the builders
     * write, so copyPixelsFromBuffer needs no reordering.
     */
    public Bitmap toBitmap(byte[] mat, final int cols, final int rows) {
        ByteBuffer buffer = ByteBuffer.wrap(mat);
        Bitmap bitmap = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
        try {
            // Any Throwable from the copy is swallowed and the bitmap is returned as created.
            bitmap.copyPixelsFromBuffer(buffer);
        } catch (Throwable e) {
        }
        return bitmap;
    }

    String getPaletteName() {
        return paletteName;
    }

    /**
     * parentZoom is the zoom of the tile to crop from, or -1 to render the requested tile
     * itself.
     */
    Bitmap renderTile(int x, int y, int z, int parentZoom) {
        // Example: z=16, x=58211, parentZoom=14 gives zoomFactor 4, parentX 14552, subTileX 3,
        // rate 64, subX 192 and subSize 64. That 64-pixel square is then scaled to 256×256. The
        // crop stays at least one pixel wide only while z - parentZoom is at most 8.
        Bitmap parentBitmap;
        if (parentZoom != -1) {
            // 低ズームタイルの一部を切り取り
            int zoomFactor = 1 << (z - parentZoom);
            int parentX = x / zoomFactor;
            int parentY = y / zoomFactor;
            int subTileX = (x - parentX * zoomFactor);
            int subTileY = (y - parentY * zoomFactor);

            int[] elevations = getTileData(parentX, parentY, parentZoom);
            if (elevations == null) {
                // With no parent data the crop comes from a uniform empty tile, so the result is a
                // uniform tile of the missing-data color.
                Bitmap parentPng = buildEmptyTile();
                if (parentPng == null) {
                    return null;
                }
                float rate = 256.0f / zoomFactor;
                int subX = (int) (rate * subTileX);
                int subY = (int) (rate * subTileY);
                int subSize = (int) rate;

                parentBitmap = Bitmap.createBitmap(parentPng, subX, subY, subSize, subSize);
                // Intermediate bitmaps are recycled as soon as they are copied, to free their
                // pixel memory before the next allocation.
                parentPng.recycle();
                if (parentBitmap == null) {
                    return null;
                }
            } else {
                Bitmap parentPng = buildColorTile(elevations);
                if (parentPng == null) {
                    return null;
                }

                float rate = 256.0f / zoomFactor;
                int subX = (int) (rate * subTileX);
                int subY = (int) (rate * subTileY);
                int subSize = (int) rate;

                parentBitmap = Bitmap.createBitmap(parentPng, subX, subY, subSize, subSize);
                parentPng.recycle();
                if (parentBitmap == null) {
                    return null;
                }
            }
            // タイルとして拡大しておく
            Bitmap bitmap = Bitmap.createScaledBitmap(parentBitmap, tileWidth, tileHeight, true);
            parentBitmap.recycle();
            return bitmap;
        } else {
            // タイル単位で処理
            int[] elevations = getTileData(x, y, z);
            if (elevations != null) {
                Bitmap bitmap = buildColorTile(elevations);
                if (bitmap != null) {
                    return bitmap;
                }
            } else {
                Bitmap bitmap = buildEmptyTile();
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    void init() {

    }

    /**
     * Palettes must be loaded by loadSettings before selectPaletteByName can find the saved name.
     * If the name is not found, it is cleared and the cleared value is persisted.
     */
    void load() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        paletteName = pref.getString("PaletteTileLayer.name", "");

        loadSettings();
        if (!paletteName.equals("")) {
            boolean ok = this.palettes.selectPaletteByName(paletteName);
            if (ok) {
                palettes.buildColorTable();
            } else {
                paletteName = "";
                savePaletteName();
            }
        }
    }

    boolean isVisible() {
        return visible;
    }

    /**
     * A position of -1 loads all seven bundled asset palettes plus the 1 m, 10 cm and 50 cm
     * presets. A position of 0 to 6 loads only that asset, and 9 adds only the 50 cm preset.
     * Failing to open or close an asset returns at once, skipping savePalettes.
     */
    void loadPalettes(int position) {
        String[] fileNames = {
                "illustration.pal",
                "makie.pal",
                "momokuro.pal",
                "tokyospecial.pal",
                "tozan.pal",
                "yamatabi.pal",
                "yamatokogen.pal",
        };
        int[] indices = {
                50,
                50,
                10,
                50,
                10,
                10,
                10,
                50,
        };
        for (int i = 0; i < fileNames.length; ++i) {
            if (position == i || position == -1) {
                InputStream stream;
                try {
                    stream = AppContext.getInstance().getContext().getAssets().open(fileNames[i]);
                } catch (Exception e) {
                    return;
                }
                GuidePoint palette = palettes.parsePalette(null, null, stream);
                if (palette != null) {
                    if (fileNames[i].equals("yamatokogen.pal")) {
                        // This asset alone is stored with important set to false.
                        palette.important = false;
                    }
                    // Each palette's index comes from the parallel array above, e.g. makie.pal
                    // gets 50 and tozan.pal 10; selectPalette later copies it into the map style's
                    // bgGamma.
                    palette.index = indices[i];
                    palettes.storePalette(palette);
                }
                try {
                    stream.close();
                } catch (Exception e) {
                    return;
                }
            }
        }
        if (position == -1) {
            palettes.addPreset1m();
            palettes.addPreset10cm();
        }
        if (position == 9 || position == -1) {
            palettes.addPreset50cm();
        }
        palettes.savePalettes();
    }

    /**
     * Parses a palette from the uri without storing it; the caller decides whether to keep the
     * result.
     */
    GuidePoint importPalette(Context context, final Uri uri) {
        return palettes.parsePalette(context, uri, null);
    }

    void loadSettings() {
        this.palettes.loadPalettes();
    }

    /**
     * Undoes selectPalette: restores the name saved in pendingName and deletes the last palette in
     * the list. It then reapplies the restored palette and writes the saved bgGamma and restored
     * name back to the current map's style.
     */
    void saveCurrentPalette() {
        paletteName = pendingName;

        palettes.deletePalette(palettes.palettes.size() - 1);
        applyPalette(paletteName);

        MapControl mapControl = this.mapControl;
        MapStyle info = mapControl.mapInfoStore.getStyleOrDefault(mapControl.mapId);
        info.bgGamma = this.savedIndex;
        info.paletteName = pendingName;
        mapControl.mapInfoStore.setEntryStyle(mapControl.mapId, info.bgGamma, info.mapGamma, info.mapColor, info.bgColor, info.paletteName);
    }

    /**
     * Saves the current name and the map style's bgGamma, then makes an editable copy of the
     * palette at index active. It sets bgGamma to that palette's index and persists the style for
     * the current map.
     */
    void selectPalette(int index) {
        pendingName = paletteName;
        paletteName = palettes.copyForEdit(index);
        applyPalette(paletteName);

        MapControl mapControl = this.mapControl;
        MapStyle info = mapControl.mapInfoStore.getStyleOrDefault(mapControl.mapId);
        this.savedIndex = info.bgGamma;
        info.bgGamma = palettes.palettes.get(index).index;
        info.paletteName = paletteName;
        mapControl.mapInfoStore.setEntryStyle(mapControl.mapId, info.bgGamma, info.mapGamma, info.mapColor, info.bgColor, info.paletteName);
    }

    /**
     * apply() updates the in-memory preferences immediately and writes to disk asynchronously.
     */
    void savePaletteName() {
        SharedPreferences.Editor prefsEdit =
                PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        prefsEdit.putString("PaletteTileLayer.name", paletteName);
        prefsEdit.apply();
    }

    /**
     * The name is persisted before it is validated. If no palette has that name, the name is
     * cleared and persisted again, and false is returned.
     */
    boolean applyPalette(String name) {
        paletteName = name;
        savePaletteName();
        boolean ok = this.palettes.selectPaletteByName(paletteName);
        if (ok) {
            palettes.buildColorTable();
        } else {
            paletteName = "";
            savePaletteName();
        }
        return ok;
    }

    void setColorRanges(int position, ArrayList<ArrayList<Integer>> values) {
        palettes.setPaletteStops(position, values);
    }
}
