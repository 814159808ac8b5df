/*
 * Renders contour lines from elevation grids into image tiles for a Google Maps tile overlay. A
 * tile request goes from getTile through loadBitmap and loadTile into buildTile. buildTile
 * assembles a bordered grid from the tile and its four neighbours, read directly or, above zoom
 * 14, upscaled from level-14 data by loadInterpolatedData and interpolateGrid. renderTile marks
 * each output pixel as a contour line when a nearby sample lies in a lower elevation band, and
 * bitmapFromBytes turns the RGBA bytes into a bitmap that getTile PNG-encodes. setEnabled must be
 * called with true before the overlay asks for tiles, and rendering is serialized by renderLock.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Provides tiles to the map itself: once setEnabled(true) registers this object as the overlay's
 * provider, the map calls getTile for each visible tile.
 */
public class ContourTileProvider implements TileProvider {
    
    /**
     * Supplies the map that receives the overlay and the demMap that loadData reads elevation
     * grids from.
     */
    private MapControl mapControl;
    private TileOverlayOptions tileOverlayOptions = null;
    /**
     * The overlay created by the latest setEnabled(true); clearCache and setEnabled(false) act on
     * it.
     */
    private TileOverlay tileOverlay = null;    
    private boolean enabled = false;

    /**
     * Only one tile is rendered at a time. buildTile releases it in a finally once acquired, so a
     * return or exception cannot leave later requests blocked.
     */
    final Semaphore renderLock = new Semaphore(1);
        
    /**
     * Elevation grids are tileWidth by tileHeight samples, and copyBlock and interpolateGrid use
     * tileWidth as the source row stride.
     */
    private int tileWidth = 256;
    private int tileHeight = 256;
    /**
     * The render buffer adds a border of 2 samples on every side (256 + 4 = 260) so the line test
     * near a tile edge can read samples from the neighbouring tiles.
     */
    private int bufferWidth = tileWidth + 4;
    private int bufferHeight = tileHeight + 4;
    
    /**
     * Size of the produced bitmap; when it is exactly twice tileWidth, renderTile upsamples the
     * buffer by 2 in each axis.
     */
    private int outputWidth = 512;
    private int outputHeight = 512;
    
    /**
     * When set, renderTile draws both line colours with full alpha and ignores the alpha stored in
     * the settings.
     */
    private boolean opaque = false;
            
    /**
     * Supplies colours, band step, sub-step, line thickness and the auto mode that renderTile
     * reads on every tile.
     */
    private ContourSettings layer;

    /**
     * Output size and opacity are fixed here for the provider's lifetime, and isOnline only
     * decides whether line colours are forced opaque.
     */
    public ContourTileProvider(MapControl ctrl, ContourSettings layer, int width, int height, boolean isOnline) {
        
        this.mapControl = ctrl;
        this.layer = layer;
        
        outputWidth = width;
        outputHeight = height;
        
        opaque = isOnline;
        
    }

    /**
     * Enabling builds a new overlay backed by this provider and clears its cache so no stale tiles
     * are shown; disabling removes the current overlay from the map.
     */
    void setEnabled(boolean isEnabled) {

        enabled = isEnabled;

        if (enabled) {

            tileOverlayOptions = new TileOverlayOptions();
            tileOverlayOptions.tileProvider(this);
            // A fixed z-index of 115 decides where the contours stack relative to other overlays,
            // and fade-in is off so new tiles appear at once.
            tileOverlayOptions.zIndex(115f);
            tileOverlayOptions.fadeIn(false);
            tileOverlay = mapControl.map.addTileOverlay(tileOverlayOptions);

            tileOverlay.clearTileCache();

        } else {

            if (tileOverlay != null) {
                tileOverlay.remove();
            }

        }

    }
    
    /**
     * Drops the tiles the map has cached so they are requested again, for example after the
     * settings change; it does nothing before an overlay exists.
     */
    void clearCache() {
        
        if (tileOverlay != null) {
            tileOverlay.clearTileCache();
        }
        
    }        
    
    /**
     * Converts the rendered bitmap into the Tile the Maps SDK expects: lossless PNG bytes with the
     * bitmap's own width and height (outputWidth by outputHeight), or null when rendering failed.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {

        Bitmap bitmap = loadBitmap(x, y, zoom);

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return new Tile(bitmap.getWidth(), bitmap.getHeight(), stream.toByteArray());
        } else {
            return null;
        }
        
    }

    /**
     * Returns loadTile's result unchanged, including null.
     */
    Bitmap loadBitmap(int x, int y, int zoom) {
        
        Bitmap bmp = loadTile(x, y, zoom);
        
        if (bmp != null) {
            return bmp;
        }
        
        return null;
    }    
    
    /**
     * Picks the data source: for zoom 14 and below the detail level is -1, which makes buildTile
     * read grids at the requested zoom, and above 14 it upscales level-14 grids.
     */
    Bitmap loadTile(int x, int y, int zoom) {

        // above zoom 14 the level 14 data is interpolated
        int d = 14;

        if (zoom <= d) {
            d = -1;
        }

        Bitmap bmp = buildTile(x, y, zoom, d);

        if (bmp != null) {
            return bmp;
        } else {
            return null;
        }

    }
    
    /**
     * Fills a 260 by 260 buffer with the no-data marker, copies the tile into its centre and a
     * 2-sample strip from each of the four edge neighbours around it, then renders it. The four 2
     * by 2 corner blocks are never filled and keep the marker. It returns null if the lock wait is
     * interrupted or rendering fails.
     */
    Bitmap buildTile(int xx, int yy, int zoom, int detailLevel) {

        try {
            renderLock.acquire();
        } catch (InterruptedException e) {
            return null;
        }

        try {

            boolean anyLoaded = false;
        
            if (detailLevel != -1) {

                // Number of child tiles per level-14 tile along each axis, for example zoom 16
                // gives 1 << 2 = 4, so each child covers 64 by 64 level-14 samples.
                int factor = 1 << (zoom - detailLevel);

                int[] darray = new int[bufferWidth * bufferHeight];

                // -999900 marks missing elevation; renderTile and interpolateGrid treat any value
                // at or below it as no data.
                Arrays.fill(darray, -999900);

                int[] data = loadInterpolatedData(xx, yy, detailLevel, factor);
                int[] dataE = loadInterpolatedData(xx + 1, yy, detailLevel, factor);
                int[] dataW = loadInterpolatedData(xx - 1, yy, detailLevel, factor);
                int[] dataS = loadInterpolatedData(xx, yy + 1, detailLevel, factor);
                int[] dataN = loadInterpolatedData(xx, yy - 1, detailLevel, factor);

                if (data != null) {
                    // The centre tile goes to buffer offset (2, 2); its samples fill columns and
                    // rows 2 to 257.
                    copyBlock(darray, data, 2, 2, 0, 0, tileWidth, tileHeight);
                    anyLoaded = true;
                }

                if (dataE != null) {
                    // The first two columns of the east neighbour fill buffer columns 258 and 259.
                    copyBlock(darray, dataE, bufferWidth - 2, 2, 0, 0, 2, tileHeight);
                    anyLoaded = true;
                }

                if (dataW != null) {
                    // The last two columns of the west neighbour (254 and 255) fill buffer columns
                    // 0 and 1.
                    copyBlock(darray, dataW, 0, 2, tileWidth - 2, 0, 2, tileHeight);
                    anyLoaded = true;
                }

                if (dataS != null) {
                    // The first two rows of the south neighbour fill the bottom two buffer rows.
                    copyBlock(darray, dataS, 2, bufferHeight - 2, 0, 0, tileWidth, 2);
                    anyLoaded = true;
                }

                if (dataN != null) {
                    // The last two rows of the north neighbour (254 and 255) fill buffer rows 0
                    // and 1.
                    copyBlock(darray, dataN, 2, 0, 0, tileHeight - 2, tileWidth, 2);
                    anyLoaded = true;
                }

                // Any loaded tile, even just a neighbour, triggers rendering; with none at all a
                // transparent tile is returned. A null from either render falls through to the null
                // return below.
                if (anyLoaded) {
                    Bitmap bmp = renderTile(darray, zoom);
                    if (bmp != null) {
                        return bmp;
                    }
                } else {
                    Bitmap blankTile = createBlankTile();
                    if (blankTile != null) {
                        return blankTile;
                    }
                }

            } else {

                // Same assembly as above, but each grid is read at the requested zoom without
                // upscaling.
                int[] darray = new int[bufferWidth * bufferHeight];
                Arrays.fill(darray, -999900);

                int[] data = loadData(xx, yy, zoom);
                int[] dataE = loadData(xx + 1, yy, zoom);
                int[] dataW = loadData(xx - 1, yy, zoom);
                int[] dataS = loadData(xx, yy + 1, zoom);
                int[] dataN = loadData(xx, yy - 1, zoom);

                if (data != null) {
                    copyBlock(darray, data, 2, 2, 0, 0, tileWidth, tileHeight);
                    anyLoaded = true;
                }

                if (dataE != null) {
                    copyBlock(darray, dataE, bufferWidth - 2, 2, 0, 0, 2, tileHeight);
                    anyLoaded = true;
                }

                if (dataW != null) {
                    copyBlock(darray, dataW, 0, 2, tileWidth - 2, 0, 2, tileHeight);
                    anyLoaded = true;
                }

                if (dataS != null) {
                    copyBlock(darray, dataS, 2, bufferHeight - 2, 0, 0, tileWidth, 2);
                    anyLoaded = true;
                }

                if (dataN != null) {
                    copyBlock(darray, dataN, 2, 0, 0, tileHeight - 2, tileWidth, 2);
                    anyLoaded = true;
                }

                if (anyLoaded) {
                    Bitmap bmp = renderTile(darray, zoom);
                    if (bmp != null) {
                        return bmp;
                    }
                } else {
                    Bitmap blankTile = createBlankTile();
                    if (blankTile != null) {
                        return blankTile;
                    }
                }

            }

            return null;

        } finally {
            // Runs on every path after the acquire succeeded, including the early returns inside
            // the try.
            renderLock.release();
        }

    }

    /**
     * Builds the 256 by 256 grid of one child tile by upscaling its share of the parent grid. The
     * parent's edge neighbours are loaded only on the sides where the child touches the parent's
     * border. A missing parent, or a parent grid of the wrong size, yields null.
     */
    int[] loadInterpolatedData(int xx, int yy, int zoom, int factor) {

        // Here the third argument is the factor, so the result holds the parent tile (degrees,
        // minutes) and the child's position inside it (seconds, sign).
        FileNames.DmsSeconds tile = toTileCoords(xx, yy, factor);

        int[] data = loadData(tile.degrees, tile.minutes, zoom);

        if (data != null) {

            // Sample offset of the child inside the parent, for example factor 4 and position 3
            // give 3 * 64 = 192.
            int offsetX = tile.seconds * (tileWidth / factor);
            int offsetY = tile.sign * (tileHeight / factor);

            int[] dataW = null;
            int[] dataE = null;
            int[] dataS = null;
            int[] dataN = null;

            // Only a child in the parent's first column (offset 0) needs samples west of the
            // parent, so the west parent is read only then.
            if (offsetX == 0) {
                dataW = loadData(tile.degrees - 1, tile.minutes, zoom);
            }

            if (offsetY == 0) {
                dataN = loadData(tile.degrees, tile.minutes - 1, zoom);
            }

            // True only for the last column of children, for example 192 + 64 = 256 when the
            // factor is 4, which is when samples east of the parent are needed.
            if (offsetX + (tileWidth / factor) >= tileWidth) {
                dataE = loadData(tile.degrees + 1, tile.minutes, zoom);
            }

            if (offsetY + (tileHeight / factor) >= tileHeight) {
                dataS = loadData(tile.degrees, tile.minutes + 1, zoom);
            }

            int[] interp = interpolateGrid(data, dataE, dataS, dataW, dataN, offsetX, offsetY, factor);

            if (interp != null) {
                return interp;
            }

        }

        return null;

    }

    /**
     * Asks demMap for the grid in one of three ways: a downloaded tile is loaded, an available but
     * not downloaded tile is fetched with getTileData, and a tile that hasTile does not know is
     * still tried with loadTile. Any null result becomes a null return.
     */
    int[] loadData(int xx, int yy, int zoom) {

        int[] data = null;

        if (mapControl.demMap.hasTile(xx, yy, zoom)) {
            if (mapControl.demMap.isDownloaded(xx, yy, zoom)) {
                data = mapControl.demMap.loadTile(xx, yy, zoom);
                if (data != null) {
                    return data;
                }
            } else {
                data = mapControl.demMap.getTileData(xx, yy, zoom);
                if (data != null) {
                    return data;
                }
            }
        } else {
            data = mapControl.demMap.loadTile(xx, yy, zoom);
            if (data != null) {
                return data;
            }
        }

        return null;

    }

    // bilinear upscaling of a part of a tile; samples outside the tile come from
    // the neighbouring tiles when given, else from the nearest edge of the tile
    int[] interpolateGrid(int[] data, int[] dataE, int[] dataS, int[] dataW, int[] dataN, int offsetX, int offsetY, int factor) {

        // Only a full 256 by 256 parent grid is accepted; any other length returns null.
        if (data.length == tileWidth * tileHeight) {

            int[] darray = new int[data.length];

            int noData = -999900;

            // Shifts sampling by half a factor so that output pixels fall between source samples;
            // with factor 4, pixel 0 lands halfway between two source samples, each weighted 2.
            int offset = -factor / 2;

            // Adding a whole tile width keeps x and y non-negative, so / and % round down, and
            // step removes the added amount again, since 256 / factor equals step when factor
            // divides 256.
            int scale = tileWidth;

            int step = tileWidth / factor;

            for (int i = 0; i < tileHeight; i++) {

                int y = i + offset + scale;
                int yi = y / factor + offsetY;
                int yi0 = yi - step;
                int yi1 = yi + 1 - step;

                // The weights of the lower and upper source rows always add up to factor, which is
                // why each blend below divides by factor.
                int weightBottom = y % factor;
                int weightTop = factor - weightBottom;

                for (int j = 0; j < tileWidth; j++) {

                    int x = j + offset + scale;

                    // Worked example with factor 4 and offsetX 64: for j = 0, x = 254 gives xi =
                    // 63 + 64 = 127, xi0 = 63 and xi1 = 64, with weights 2 and 2; for j = 2, x =
                    // 256 gives xi0 = 64 with weightRight 0.
                    int xi = x / factor + offsetX;
                    int xi0 = xi - step;
                    int xi1 = xi + 1 - step;

                    int weightRight = x % factor;
                    int weightLeft = factor - weightRight;

                    int v00;

                    // When a sample lies past two edges at once, the nearest sample of data is
                    // used, since no diagonal neighbour tile is loaded.
                    if (xi0 < 0 && yi0 < 0) {
                        v00 = data[(yi0 + 1) * tileWidth + xi0 + 1];
                    } else if (xi0 < 0) {
                        // xi0 is -1 here, so the sample comes from the last column of the west
                        // grid, or from column 0 of data when there is no west grid.
                        int index = yi0 * tileWidth;
                        if (dataW != null) {
                            v00 = dataW[index + tileWidth - 1];
                        } else {
                            v00 = data[index + xi0 + 1];
                        }
                    } else if (yi0 < 0) {
                        if (dataN != null) {
                            v00 = dataN[(tileHeight - 1) * tileWidth + xi0];
                        } else {
                            v00 = data[(yi0 + 1) * tileWidth + xi0];
                        }
                    } else {
                        v00 = data[yi0 * tileWidth + xi0];
                    }

                    int v01;

                    // xi1 is 256 here, so the sample comes from column 0 of the east grid, or else
                    // the last column of data is repeated; rows above the top come from the north
                    // grid's last row in the same way.
                    if (xi1 >= tileWidth && yi0 < 0) {
                        v01 = data[(yi0 + 1) * tileWidth + xi1 - 1];
                    } else if (xi1 >= tileWidth) {
                        int index = yi0 * tileWidth;
                        if (dataE != null) {
                            v01 = dataE[index + 0];
                        } else {
                            v01 = data[index + xi1 - 1];
                        }
                    } else if (yi0 < 0) {
                        if (dataN != null) {
                            v01 = dataN[(tileHeight - 1) * tileWidth + xi1];
                        } else {
                            v01 = data[(yi0 + 1) * tileWidth + xi1];
                        }
                    } else {
                        v01 = data[yi0 * tileWidth + xi1];
                    }

                    // Horizontal blend of the upper pair of samples; the bottom pair is blended
                    // the same way with dataW, dataE and the first row of dataS.
                    int top = (v00 * weightLeft + v01 * weightRight) / (factor);

                    int v10;

                    if (xi0 < 0 && yi1 >= tileHeight) {
                        v10 = data[(yi1 - 1) * tileWidth + xi0 + 1];
                    } else if (xi0 < 0) {
                        if (dataW != null) {
                            v10 = dataW[yi1 * tileWidth + tileWidth - 1];
                        } else {
                            v10 = data[yi1 * tileWidth + xi0 + 1];
                        }
                    } else if (yi1 >= tileHeight) {
                        if (dataS != null) {
                            v10 = dataS[tileWidth * 0 + xi0];
                        } else {
                            v10 = data[(yi1 - 1) * tileWidth + xi0];
                        }
                    } else {
                        v10 = data[yi1 * tileWidth + xi0];
                    }

                    int v11;

                    if (xi1 >= tileWidth && yi1 >= tileHeight) {
                        v11 = data[(yi1 - 1) * tileWidth + xi1 - 1];
                    } else if (xi1 >= tileWidth) {
                        if (dataE != null) {
                            v11 = dataE[yi1 * tileWidth + 0];
                        } else {
                            v11 = data[yi1 * tileWidth + xi1 - 1];
                        }
                    } else if (yi1 >= tileHeight) {
                        if (dataS != null) {
                            v11 = dataS[tileWidth * 0 + xi1];
                        } else {
                            v11 = data[(yi1 - 1) * tileWidth + xi1];
                        }
                    } else {
                        v11 = data[yi1 * tileWidth + xi1];
                    }

                    int bottom = (weightLeft * v10 + weightRight * v11) / (factor);

                    int value = noData;

                    // If any of the four samples is no data, the output pixel becomes no data
                    // instead of blending the marker into real heights.
                    if (v00 > noData && v01 > noData && v10 > noData && v11 > noData) {
                        value = (top * weightTop + bottom * weightBottom) / (factor);
                    }

                    darray[i * tileWidth + j] = value;

                }
            }

            return darray;

        } else {

            return null;

        }

    }
    
    /**
     * Splits tile coordinates into the parent tile (degrees, minutes) and the position inside it
     * (seconds, sign) by dividing by the third argument, rounding down. Example, divisor 4: (13, 6)
     * gives parent (3, 1) and position (1, 2), and (-1, 6) gives parent (-1, 1) and position (3, 2).
     */
    FileNames.DmsSeconds toTileCoords(int xx, int yy, int zoom) {
        
        // floorDiv rounds toward negative infinity, so the position computed below stays between 0
        // and divisor - 1 for a positive divisor, also for negative coordinates.
        int x0 = Math.floorDiv(xx, zoom);
        int y0 = Math.floorDiv(yy, zoom);
        
        int x = x0 * zoom;
        int y = y0 * zoom;
        
        return new FileNames.DmsSeconds(x0, y0, xx - x, yy - y);
        
    }

    /**
     * Copies a width by height rectangle from (xs, ys) in a 256-wide source grid to (xt, yt) in
     * the 260-wide render buffer. Bounds are not checked, so callers must keep both rectangles
     * inside their arrays.
     */
    void copyBlock(int[] target, int[] source, int xt, int yt, int xs, int ys, int width, int height) {

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                target[(i + yt) * bufferWidth + j + xt] = source[(i + ys) * tileWidth + j + xs];

            }
        }

    }
    
    /**
     * Turns the bordered buffer into outputWidth by outputHeight RGBA pixels. A pixel becomes a
     * contour when some neighbour within the line reach lies in a lower elevation band, so the
     * line is drawn on the higher side of each band boundary. Pixels without data and pixels
     * between lines are transparent. It returns null if the buffer has the wrong length or the
     * allocation throws an Exception.
     */
    Bitmap renderTile(int[] sourcedata, int zoom) {
        
        int range = outputWidth;

        int rangeY = outputHeight;

        byte[] data = null;

        // Four bytes per pixel, for example 512 * 512 * 4 = 1048576 bytes.
        int bytes = range * 4 * rangeY;

        try {
            data = ByteBuffer.allocate(bytes).array();
        } catch (Exception e) {
            return null;
        }

        int mainRed = Color.red(layer.settings.mainColor);
        int mainGreen = Color.green(layer.settings.mainColor);
        int mainBlue = Color.blue(layer.settings.mainColor);
        int mainAlpha = Color.alpha(layer.settings.mainColor);

        int subRed = Color.red(layer.settings.subColor);
        int subGreen = Color.green(layer.settings.subColor);
        int subBlue = Color.blue(layer.settings.subColor);
        int subAlpha = Color.alpha(layer.settings.subColor);

        if (opaque) {
            mainAlpha = 255;
            subAlpha = 255;
        }

        // The buffer must be the 260 by 260 grid that buildTile builds.
        if (sourcedata.length != bufferWidth * bufferHeight) {
            return null;
        }
        
        int step = layer.settings.step;
        int divisor = layer.settings.substep;
        boolean paramPrim = layer.settings.mainThick;
        boolean paramSec = layer.settings.subThick;
        
        int factor = 5;

        // In auto mode the band step depends on the zoom and every fifth band is emphasised,
        // whatever the stored step and sub-step are.
        if (layer.settings.auto) {
            
            step = layer.stepForZoom(zoom);
            divisor = factor;            
            
        }
        
        // Because band is (int)(value * 10.0) / (step * 10), it comes out as value / step
        // truncated toward zero, for example step 10 and value 1234 give band 123; band 0
        // therefore covers values from -(step - 1) to step - 1.
        int scaledStep = step * 10;

        int index = 0;

        for (int i = 0; i < rangeY; i++) {

            for (int j = 0; j < range; j++) {

                int inputValue = 0;

                // When the output is twice the tile width, each output pixel is derived from the
                // buffer at half resolution; otherwise it reads the buffer sample at the same
                // position, shifted past the 2-sample border.
                if (tileWidth == outputWidth / 2) {

                    int x = j + 2;
                    int y = i + 2;

                    int oddX = ((x) % 2 == 1) ? 1 : 0;
                    int oddY = ((y) % 2 == 1) ? 1 : 0;

                    int oddBoth = (oddX == 1 && oddY == 1) ? 1 : 0;

                    // Worked example: j = 3 gives x = 5, which is odd, so halfX = 2 and the value
                    // is the mean of buffer columns 2 and 3; an even x copies a single sample, and
                    // odd in both axes averages four samples.
                    int halfY = ((y) / 2 + 0);
                    int halfX = ((x) / 2 + 0);

                    int v00 = sourcedata[halfY * bufferWidth + halfX];

                    int v01 = 0;

                    if (oddX == 1) {
                        v01 = sourcedata[halfY * bufferWidth + halfX + 1];
                    } else {
                        v01 = 0;
                    }

                    int v10 = 0;

                    if (oddY == 1) {
                        v10 = sourcedata[(halfY + 1) * bufferWidth + halfX];
                    } else {
                        v10 = 0;
                    }

                    int v11 = 0;

                    if (oddBoth == 1) {
                        v11 = sourcedata[(halfY + 1) * bufferWidth + halfX + 1];
                    } else {
                        v11 = 0;
                    }

                    inputValue = (v00 * 1 + v01 * oddX + v10 * oddY + v11 * oddBoth) / (1 + oddX + oddY + oddBoth);

                } else {
                    inputValue = sourcedata[(i + 2) * bufferWidth + j + 2];
                }

                int value = inputValue;

                int r = 0;
                int g = 0;
                int b = 0;
                int a = 0;

                // Only pixels above the no-data marker can become lines.
                if (value > -999900) {

                    int band = (int) (value * 10.0) / scaledStep;
                    double lineReach = -999999;

                    boolean useMainColor = false;

                    // Bands divisible by divisor use the sub colour and subThick, and all other
                    // bands use the main colour and mainThick; for example with step 10 and
                    // divisor 5, the boundaries at 50, 100 and 150 get the sub style.
                    if ((band % divisor) == 0) {
                        lineReach = paramSec ? 2 : 1;
                    } else {
                        useMainColor = true;
                        lineReach = paramPrim ? 2 : 1;
                    }

                    // A reach of 1 checks a 3 by 3 neighbourhood, and a reach of 2 checks 5 by 5
                    // with its four corners skipped, which gives a rounder footprint for thick
                    // lines.
                    int reach = (int) lineReach;

                    boolean valid[] = new boolean[1];
                    valid[0] = false;

                    // the pixel lies on a line if a neighbour within the line width is in a lower band
                    for (int k = -reach; k <= reach; k++) {

                        for (int l = -reach; l <= reach; l++) {

                            if (k == 0 && l == 0) {
                                continue;
                            }

                            if (k == 2 && l == 2 || k == -2 && l == 2 || k == 2 && l == -2 || k == -2 && l == -2) {
                                continue;
                            }

                            int neighbourValue = 0;

                            // Neighbour offsets are in output pixels, so in the upsampled path
                            // they move by half a buffer sample; with k and l between -2 and 2 the
                            // indices there stay inside the 260-wide buffer.
                            int xi = j + k + 2;
                            int yi = i + l + 2;

                            if (tileWidth == outputWidth / 2) {

                                int oddX = ((xi) % 2 == 1) ? 1 : 0;
                                int oddY = ((yi) % 2 == 1) ? 1 : 0;

                                int oddBoth = (oddX == 1 && oddY == 1) ? 1 : 0;

                                int halfY = ((yi) / 2 + 0);
                                int halfX = ((xi) / 2 + 0);

                                int v00 = sourcedata[halfY * bufferWidth + halfX];

                                int v01 = 0;

                                if (oddX == 1) {
                                    v01 = sourcedata[halfY * bufferWidth + halfX + 1];
                                } else {
                                    v01 = 0;
                                }

                                int v10 = 0;

                                if (oddY == 1) {
                                    v10 = sourcedata[(halfY + 1) * bufferWidth + halfX];
                                } else {
                                    v10 = 0;
                                }

                                int v11 = 0;

                                if (oddBoth == 1) {
                                    v11 = sourcedata[(halfY + 1) * bufferWidth + halfX + 1];
                                } else {
                                    v11 = 0;
                                }

                                neighbourValue = (v00 * 1 + v01 * oddX + v10 * oddY + v11 * oddBoth) / (1 + oddX + oddY + oddBoth);

                            } else {

                                // In the direct path a neighbour outside the buffer is read as
                                // height 0.
                                if (xi < 0 || xi >= bufferWidth || yi < 0 || yi >= bufferHeight) {
                                    neighbourValue = 0;
                                } else {
                                    neighbourValue = sourcedata[yi * bufferWidth + xi];
                                }

                            }

                            // A no-data neighbour produces a very negative band, so it also counts
                            // as lower and marks the pixel as a line.
                            int neighbourBand = (int) (neighbourValue * 10.0) / scaledStep;

                            // The search stops at the first neighbour in a lower band, and the
                            // outer loop breaks on the same flag.
                            if (neighbourBand >= band) {
                                continue;
                            }

                            valid[0] = true;
                            break;

                        }

                        if (valid[0] == true) {
                            break;
                        }

                    }

                    if (valid[0] == true) {

                        if (useMainColor) {

                            r = mainRed;
                            g = mainGreen;
                            b = mainBlue;
                            a = mainAlpha;

                        } else {

                            r = subRed;
                            g = subGreen;
                            b = subBlue;
                            a = subAlpha;

                        }

                    } else {

                        r = 0;
                        g = 0;
                        b = 0;
                        a = 0;

                    }

                } else {

                    // No-data pixels are white with zero alpha, the same as the blank tile.
                    r = 0xFF;
                    g = 0xFF;
                    b = 0xFF;
                    a = 0;

                }

                if (r > 255) {
                    r = 255;
                }

                if (g > 255) {
                    g = 255;
                }

                if (b > 255) {
                    b = 255;
                }

                if (a > 255) {
                    a = 255;
                }

                if (r < 0) {
                    r = 0;
                }

                if (g < 0) {
                    g = 0;
                }

                if (b < 0) {
                    b = 0;
                }

                if (a < 0) {
                    a = 0;
                }

                // Bytes are written row by row in R, G, B, A order, the byte layout an ARGB_8888
                // bitmap holds in memory and that copyPixelsFromBuffer reads.
                data[index++] = (byte) (r & 0xFF);
                data[index++] = (byte) (g & 0xFF);
                data[index++] = (byte) (b & 0xFF);
                data[index++] = (byte) (a & 0xFF);

            }
        }

        return bitmapFromBytes(data, range, rangeY);

    }
    
    /**
     * Produces a fully transparent output-sized tile (white, alpha 0), which buildTile returns
     * when neither the tile nor any neighbour has data; null comes back if the allocation throws
     * an Exception.
     */
    Bitmap createBlankTile() {

        int range = outputWidth;

        int rangeY = outputHeight;

        byte[] data = null;

        int bytes = range * 4 * rangeY;

        try {
            data = ByteBuffer.allocate(bytes).array();
        } catch (Exception e) {
            return null;
        }

        int index = 0;

        for (int i = 0; i < rangeY; i++) {
            for (int j = 0; j < range; j++) {

                data[index++] = (byte) (255 & 0xFF);
                data[index++] = (byte) (255 & 0xFF);
                data[index++] = (byte) (255 & 0xFF);
                data[index++] = (byte) (0 & 0xFF);

            }
        }

        return bitmapFromBytes(data, range, rangeY);

    }

    /**
     * data must hold at least width * height * 4 bytes in RGBA order.
     */
    public Bitmap bitmapFromBytes(byte[] data, int width, int height) {

        ByteBuffer buffer = ByteBuffer.wrap(data);

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Any Throwable from the copy is swallowed, and the bitmap is still returned, just without
        // the copied pixels.
        try {
            bmp.copyPixelsFromBuffer(buffer);
        } catch (Throwable t) {
        }

        return bmp;

    }    

}
