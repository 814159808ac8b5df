/*
 * Draws a fixed grid of map cells, read from the downloadpoly.txt asset into LookupTables, as
 * coloured squares with label markers on a GoogleMap. loadDownloadPoly must fill auxTable and
 * auxValue before any drawing. drawTiles turns each table row into four 256-pixel cells at zoom
 * 12, keeps only cells near the viewport, colours them by membership in two tile maps and records
 * each object it adds in three lists. update runs clearOverlays and then drawTiles so old objects
 * leave the map before those lists are refilled, and findMarkerAt hit-tests a tap against the
 * markers in screen pixels.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Size;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

// ============================================================
// OverlayManager - 地図タイル/マーカー管理
// ============================================================
public class OverlayManager {
    /**
     * Map objects added by the last drawTiles, kept so clearOverlays can remove them; extraMarkers
     * holds only the corner markers added for cells whose value has bit 16 set.
     */
    ArrayList<Polygon> polygons = new ArrayList<>();
    ArrayList<Marker> markers = new ArrayList<>();
    ArrayList<Marker> extraMarkers = new ArrayList<>();
    double pi = Math.PI;
    /**
     * Exponent of the grid scale: drawTiles divides pixel positions by 1 << zoom, which is 4096 at
     * 12.
     */
    int zoom = 12;
    /**
     * These stay null until loadIcons runs, which drawTiles triggers on first use by checking
     * iconLarge.
     */
    BitmapDescriptor iconLarge = null;
    BitmapDescriptor iconLargeAlt = null;
    BitmapDescriptor iconVisitedLarge = null;
    BitmapDescriptor iconSmall = null;
    BitmapDescriptor iconSmallAlt = null;
    BitmapDescriptor iconVisitedSmall = null;
    BitmapDescriptor iconCenter = null;
    Size largeSize = new Size(0, 0);
    Size smallSize = new Size(0, 0);
    Size centerSize = new Size(0, 0);
    /**
     * 0 selects the large icons and the wider tap radius; any other value selects the small ones.
     */
    int mode = 1;
    /**
     * Read only in drawTiles, so a change shows on the next redraw; when false no markers are
     * added, and findMarkerAt then finds nothing.
     */
    boolean showMarkers = true;
    
    /**
     * Reads the asset twice, first to count lines and size auxTable, then to parse each line as
     * two comma-separated integers. Example: a three-line file whose first line is 10,20 gives
     * auxValue 3 and auxTable[0] = {10, 20}. A blank or one-field line throws during parsing, and
     * any exception leaves auxTable null.
     */
    static void loadDownloadPoly() {
        LookupTables.auxTable = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = AppContext.getInstance().getContext().getAssets().open("downloadpoly.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            int lineCount = 0;
            while (true) {
                String line = reader.readLine(); if (true == (line == null)) { break; }
                lineCount++;
            }
            // The counting pass's streams are closed before the asset is read again; a failed
            // close returns at once, with auxTable still null from the start of the method.
            try {
                if (inputStream != null) { inputStream.close(); }
                reader.close();
            } catch (Exception e) {
                return;
            }
            
            LookupTables.auxTable = new int[lineCount][2];
            LookupTables.auxValue = lineCount;
            
            inputStream = AppContext.getInstance().getContext().getAssets().open("downloadpoly.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            int currentIndex = 0;
            while (true) {
                String line = reader.readLine(); if (true == (line == null)) { break; }
                String[] parts = line.split(",", 0);
                LookupTables.auxTable[currentIndex][0] = Integer.parseInt(parts[0]);
                LookupTables.auxTable[currentIndex][1] = Integer.parseInt(parts[1]);
                currentIndex++;
                // Stops after lineCount rows so the second read can never write past the table,
                // even if it yields more lines than the first.
                if (currentIndex >= lineCount) { break; }
            }
        } catch (Exception e2) {
            LookupTables.auxTable = null;
        } finally {
            try {
                if (inputStream != null) { inputStream.close(); }
                if (reader != null) { reader.close(); }
            } catch (Exception e4) {
                LookupTables.auxTable = null;
            }
        }
    }

    /**
     * The mode is stored before drawing so the new icon size applies. Clearing must come first,
     * because drawTiles empties the lists, and any object not removed by then could no longer be
     * reached.
     */
    void update(int mode, GoogleMap map, HashMap<Long, Integer> existingTiles, HashMap<Long, Integer> selectedTiles) {
        this.mode = mode;
        clearOverlays();
        drawTiles(map, existingTiles, selectedTiles);
    }

    /**
     * Sizes scale with display density: at density 2 the large icon is 320×120 px, the small one
     * 160×60 and the centre icon 60×60, made square from the small height. Bitmaps are scaled
     * without filtering.
     */
    void loadIcons() {
        float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        this.largeSize = new Size((int) (160.0f * scale), (int) (scale * 60.0f));
        int smallW = (int) (80.0f * scale);
        int smallH = (int) (scale * 30.0f);
        this.smallSize = new Size(smallW, smallH);
        int centerW = smallH;
        int centerH = smallH;
        this.centerSize = new Size(centerW, centerH);
        
        Bitmap decoded = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.dl_label);
        this.iconLarge = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, largeSize.getWidth(), largeSize.getHeight(), false));
        this.iconSmall = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, smallSize.getWidth(), smallSize.getHeight(), false));
        
        decoded = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.dl_label_alt);
        this.iconLargeAlt = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, largeSize.getWidth(), largeSize.getHeight(), false));
        this.iconSmallAlt = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, smallSize.getWidth(), smallSize.getHeight(), false));
        
        decoded = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.dl_label_done);
        this.iconVisitedLarge = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, largeSize.getWidth(), largeSize.getHeight(), false));
        this.iconVisitedSmall = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, smallSize.getWidth(), smallSize.getHeight(), false));
        
        decoded = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.dl_center);
        this.iconCenter = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(decoded, centerSize.getWidth(), centerSize.getHeight(), false));
    }

    // Removes the overlays from the map; the lists are emptied by drawTiles
    void clearOverlays() {
        for (int i = 0; i < polygons.size(); i++) {
            polygons.get(i).remove();
        }
        
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).remove();
        }
        
        for (int i = 0; i < extraMarkers.size(); i++) {
            extraMarkers.get(i).remove();
        }
    }

    /**
     * Returns the first visible marker, in drawing order, whose screen centre lies within half the
     * icon width of the tap, or null if none does. At density 2 that radius is 160 px in mode 0
     * and 80 px otherwise. Only markers is searched, not extraMarkers.
     */
    Marker findMarkerAt(Projection projection, LatLng latLng) {
        int i = 0;
        float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        while (true) {
            if (i >= this.markers.size()) {
                return null;
            }
            if (this.markers.get(i).isVisible()) {
                Point clickPixel = projection.toScreenLocation(latLng);
                LatLng markerPos = this.markers.get(i).getPosition();
                int size = (int) ((this.mode == 0 ? 160.0f : 80.0f) * scale);
                Point markerPixel = projection.toScreenLocation(new LatLng(markerPos.latitude, markerPos.longitude));
                if (((int) Math.hypot(markerPixel.x - clickPixel.x, markerPixel.y - clickPixel.y)) <= size / 2) {
                    return this.markers.get(i);
                }
            }
            i++;
        }
    }

    void setShowMarkers(boolean show) {
        this.showMarkers = show;
    }

    /**
     * Needs auxTable to hold auxValue rows, as a successful loadDownloadPoly leaves it. Each row
     * spans a 2×2 block of 256-pixel cells: the quadrant picks the column with q % 2 and the row
     * with q / 2, so q = 0 is the top-left cell and q = 3 the bottom-right.
     */
    void drawTiles(GoogleMap map, HashMap<Long, Integer> existingTiles, HashMap<Long, Integer> selectedTiles) {
        polygons.clear();
        markers.clear();
        extraMarkers.clear();

        int zoomMult = 1 << zoom;
        
        // Alpha 51 is about 20% opacity and 178 about 70%. Blue marks cells in existingTiles,
        // black cells only in selectedTiles, and red all the rest.
        int DOWNLOADED_FILL = Color.argb(51, 0, 0, 255);
        int NOT_DOWNLOADED_FILL = Color.argb(51, 255, 0, 0);
        int HAS_DATA_FILL = Color.argb(178, 0, 0, 0);
        
        int DOWNLOADED_STROKE = Color.argb(255, 0, 0, 255);
        int NOT_DOWNLOADED_STROKE = Color.argb(255, 255, 0, 0);
        int HAS_DATA_STROKE = Color.argb(255, 0, 0, 0);
        
        float scale = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        VisibleRegion viewport = map.getProjection().getVisibleRegion();
        Projection projection = map.getProjection();

        if (this.iconLarge == null) {
            loadIcons();
        }
        
        for (int tile = 0; tile < LookupTables.auxValue; tile++) {
            for (int quadrant = 0; quadrant < 4; quadrant++) {
                int pixelX = LookupTables.auxTable[tile][0] * 256 * 2 + (quadrant % 2) * 256;
                int pixelY = LookupTables.auxTable[tile][1] * 256 * 2 + (quadrant / 2) * 256;
                // The atan(sinh(...)) form inverts the Mercator projection, and y grows southward,
                // so tileNorth comes from the cell's top edge. Example: table row 1024 with q = 0
                // gives pixelY 524288, which divided by 4096 is 128, so tileNorth = atan(sinh(0))
                // = 0, the equator.
                double tileWest = (pixelX / (double) zoomMult / 40.74366543152521 - this.pi) * 180.0 / this.pi;
                double tileEast = ((pixelX + 256) / (double) zoomMult / 40.74366543152521 - this.pi) * 180.0 / this.pi;
                double tileNorth = Math.atan(Math.sinh((128.0 - pixelY / (double) zoomMult) / 40.74366543152521)) * 180.0 / this.pi;
                double tileSouth = Math.atan(Math.sinh((128.0 - (pixelY + 256) / (double) zoomMult) / 40.74366543152521)) * 180.0 / this.pi;

                // The viewport is widened by half its span on every side, so cells up to half a
                // screen out of view are still drawn. Example: a view from 139 to 140 E tests
                // longitudes 138.5 to 140.5.
                double mapEast = viewport.nearRight.longitude;
                double mapWest = viewport.nearLeft.longitude;
                double mapNorth = viewport.farRight.latitude;
                double mapSouth = viewport.nearLeft.latitude;
                double lngRange = (mapEast - mapWest) / 2.0;
                double westBound = mapWest - lngRange;
                double eastBound = mapEast + lngRange;
                double latRange = (mapNorth - mapSouth) / 2.0;
                double southBound = mapSouth - latRange;
                double northBound = mapNorth + latRange;
                
                // A tile counts as visible when it overlaps the widened box.
                boolean isVisible = tileWest <= eastBound && tileEast >= westBound &&
                                    tileSouth <= northBound && tileNorth >= southBound;
                
                if (isVisible) {
                    // The key puts the cell column in the upper bits and the row in the lower 16,
                    // and lookups in both maps match only keys built the same way. Example: table
                    // entry (3, 5) with q = 1 gives column 7 and row 10, so the key is 7 << 16 |
                    // 10 = 458762.
                    long key = (long) (pixelX / 256) << 16 | (long) (pixelY / 256);
                    PolygonOptions polygon = new PolygonOptions();
                    polygon.add(new LatLng(tileSouth, tileWest));
                    polygon.add(new LatLng(tileSouth, tileEast));
                    polygon.add(new LatLng(tileNorth, tileEast));
                    polygon.add(new LatLng(tileNorth, tileWest));
                    
                    // Fill precedence is existingTiles first, then selectedTiles, then the default.
                    if (existingTiles.containsKey(key)) {
                        polygon.fillColor(DOWNLOADED_FILL);
                        polygon.strokeColor(DOWNLOADED_STROKE);
                    } else if (selectedTiles.containsKey(key)) {
                        polygon.fillColor(HAS_DATA_FILL);
                        polygon.strokeColor(HAS_DATA_STROKE);
                    } else {
                        polygon.fillColor(NOT_DOWNLOADED_FILL);
                        polygon.strokeColor(NOT_DOWNLOADED_STROKE);
                    }
                    
                    polygon.strokeWidth(scale * 2.0f);
                    // Polygons sit at z 900, under the label markers at 910 and the corner markers
                    // at 911.
                    polygon.zIndex(900.0f);
                    polygon.clickable(false);
                    Polygon addedPolygon = map.addPolygon(polygon);
                    polygons.add(addedPolygon);
                    
                    if (showMarkers) {
                        MarkerOptions markerOpts = new MarkerOptions();
                        markerOpts.position(new LatLng((tileSouth + tileNorth) / 2.0, (tileEast + tileWest) / 2.0));
                        markerOpts.title("");
                        markerOpts.snippet("");
                        
                        // A cell absent from existingTiles counts as 0, so neither bit 1 nor bit
                        // 16 applies to it.
                        int tileLevel = 0;
                        if (existingTiles.containsKey(key)) {
                            tileLevel = existingTiles.get(key);
                        }
                        
                        BitmapDescriptor icon;
                        // The icon is picked by bit 1 of the existingTiles value first, then by
                        // membership in selectedTiles. A tile in existingTiles without bit 1 but
                        // also in selectedTiles gets the visited icon.
                        if ((tileLevel & 1) == 1) {
                            if (this.mode == 0) {
                                icon = this.iconLargeAlt;
                            } else {
                                icon = this.iconSmallAlt;
                            }
                        } else if (selectedTiles.containsKey(key)) {
                            if (this.mode == 0) {
                                icon = this.iconVisitedLarge;
                            } else {
                                icon = this.iconVisitedSmall;
                            }
                        } else {
                            if (this.mode == 0) {
                                icon = this.iconLarge;
                            } else {
                                icon = this.iconSmall;
                            }
                        }
                        
                        markerOpts.icon(icon);
                        markerOpts.anchor(0.5f, 0.5f);
                        markerOpts.rotation(0.0f);
                        markerOpts.alpha(0.7f);
                        markerOpts.zIndex(910.0f);
                        
                        // The tag index encodes the table row and quadrant: row 3, quadrant 2
                        // gives 14, and 14 / 4 and 14 % 4 recover them.
                        int tagIndex = (tile * 4) + quadrant;
                        MarkerTag tag = new MarkerTag(5, tagIndex, 0, false);
                        Marker addedMarker = map.addMarker(markerOpts);
                        addedMarker.setTag(tag);
                        markers.add(addedMarker);
                        
                        // Bit 16 of the existingTiles value adds a second marker for the tile.
                        if ((tileLevel & 16) == 16) {
                            MarkerOptions centerOpts = new MarkerOptions();
                            // The position is shifted half the icon size right and down from the
                            // cell's top-left corner, so the centre-anchored icon sits just inside
                            // that corner. The offset is fixed in pixels at the current zoom, so
                            // it drifts from the corner after the camera zooms, until the next
                            // redraw.
                            Point centerPoint = projection.toScreenLocation(new LatLng(tileNorth, tileWest));
                            
                            centerPoint.x += this.centerSize.getWidth() / 2;
                            centerPoint.y += this.centerSize.getHeight() / 2;
                            LatLng centerLatLng = projection.fromScreenLocation(centerPoint);
                            centerOpts.position(centerLatLng);
                            centerOpts.title("");
                            centerOpts.snippet("");
                            centerOpts.icon(this.iconCenter);
                            centerOpts.anchor(0.5f, 0.5f);
                            centerOpts.rotation(0.0f);
                            centerOpts.alpha(1.0f);
                            centerOpts.zIndex(911.0f);
                            
                            MarkerTag centerTag = new MarkerTag(15, tagIndex, 0, false);
                            Marker centerAdded = map.addMarker(centerOpts);
                            centerAdded.setTag(centerTag);
                            extraMarkers.add(centerAdded);
                        }
                    }
                }
            }
        }
    }
}
