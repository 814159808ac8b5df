/*
 * Turns a map area at a paper scale into a JPEG or a single-page PDF, and builds route thumbnails
 * that combine a route map with a profile chart made from track samples. An export converts the
 * margin to points and picks a zoom from the scale. It then sizes the scene with mapSizeFor, which
 * also stores the ground size in sceneWidth/sceneHeight, and posts the rendering to pdfThread.
 * There MapTileRenderer draws the bitmap, which may be downscaled and is then written by saveJpeg
 * or writePdf. renderThumbnail chains renderRoute and renderProfile through callbacks and composes
 * both results on one canvas.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * MapPdfExporter
 *
 * This class exports map views as JPEG or PDF files.
 * It knows about page sizes, scaling, margins, rendering of map tiles, and profile charts.
 * It works with SuperDemApplication, WidgetLogoView, MapTileRenderer, and other helper classes.
 *
 * Key fields:
 * - app: reference to SuperDemApplication
 * - options: PdfSettings object with export options
 * - renderer: MapTileRenderer for drawing tiles and routes
 * - pageSizes: array of predefined page sizes in points
 * - geo: GeoCalculator for distance calculations
 * - units: UnitFormatter instance
 *
 * Key behavior:
 * - Exports a map area as JPEG (exportJpeg)
 * - Exports a map area as PDF (exportPdf)
 * - Calculates proper scale, zoom level, and map size for export
 * - Writes PDF pages with optional margins
 * - Uses a background HandlerThread (pdfThread/pdfHandler) for export tasks
 */

public class MapPdfExporter {
    /**
     * Null until attach runs; zoomFor, renderRoute and renderProfile read through it, so those
     * paths need attach first.
     */
    SuperDemApplication app = null;
    PdfSettings options = null;
    WidgetLogoView logoView = null;
    MapTileRenderer renderer = null;
    /**
     * Every render task posted through pdfHandler runs on this one thread, one at a time in
     * posting order, off the caller's thread.
     */
    private HandlerThread pdfThread;
    private Handler pdfHandler;
    /**
     * Page sizes in PDF points, indexed by options.paper. Every export checks the index
     * against this length first.
     */
    SizeF pageSizes[] = new SizeF[]{new SizeF(595, 842), new SizeF(842, 1191), new SizeF(729, 1032), new SizeF(516, 729), new SizeF(1191, 1684)};
    /**
     * Together with pdfDpi this converts meters to PDF points (m / 0.0254 * 72) and back; a 0.01 m
     * margin is about 28.35 pt.
     */
    double metersPerInch = 0.0254;
    double pdfDpi = 72.0;
    /**
     * Ratio between map pixels and output pixels: pixel sizes are multiplied by it for rendering
     * and divided by it again to get back to tile pixels, as in tileBoundsFor.
     */
    double computeScale = 1.0f;
    /**
     * Ground width and height in meters of the area last sized by mapSizeFor; the exports snapshot
     * them, while renderRoute reads them when its task runs.
     */
    double sceneWidth = 0;
    double sceneHeight = 0;
    /**
     * Page margin in points, set by each export from options.margin.
     */
    double marginPt = 0;
    /**
     * Segment statistics of the track last passed to renderProfile.
     */
    TrackStats bounds = null;
    private int currentZoom = 0;
    private ResultCallback<Bitmap> lastCallback = null;
    GeoCalculator geo = new GeoCalculator();
    UnitFormatter units = null;

    // -------------------------------------------------------------------------
    // Constructor: initializes object and starts background thread
    // -------------------------------------------------------------------------
    public MapPdfExporter() {
        this.renderer = new MapTileRenderer();
        // Defaults stay in use until an export or setOptions replaces them; renderRoute and
        // renderProfile read their fields from here.
        this.options = new PdfSettings(new LatLng(0, 0), 0, 0, 0, true, true, 0.005, true, true, true, true, true, false, true, true, 1, 0, -1.0, -1.0, true, true);
        this.units = UnitFormatter.getInstance();
        // The worker thread exists from construction, so any export method can post to it at once.
        initThread();
    }

    void initThread() {
        pdfThread = new HandlerThread("pdfThread");
        pdfThread.start();
        // The Handler is bound to pdfThread's Looper, so posted Runnables execute on that thread.
        pdfHandler = new Handler(pdfThread.getLooper());
    }

    // -------------------------------------------------------------------------
    // Export map tiles to JPEG
    // -------------------------------------------------------------------------
    void exportJpeg(PdfSettings options, ProgressDialog progress, ResultCallback<FileNames.StringResult> callback) {
        // Kept in the field, so a later renderRoute or renderProfile reads these settings.
        this.options = options;
        // An out-of-range paper index ends the export before any work; here the callback receives
        // null.
        if (options.paper < 0 || options.paper >= pageSizes.length) {
            if (progress != null) { progress.finish(); }
            if (callback != null) { callback.onResult(null); }
            return;
        }
        // Margin meters to points: 0.01 / 0.0254 * 72 ≈ 28.35 pt per side.
        marginPt = ((double) options.margin / metersPerInch) * pdfDpi;
        // The zoom comes from the scale denominator, e.g. 25000 gives 16 and 5000 gives 18, capped
        // at the map's maximum.
        int adjustZoom = zoomFor(options.scale);
        // Returns the printable area in map pixels, with lat as the width and lon as the height,
        // and sets sceneWidth/sceneHeight.
        FileNames.LatLon coords = mapSizeFor(options.center, adjustZoom, options.paper, marginPt, options.orientation, options.scale);
        // Pixel size times computeScale is the bitmap size to render; the renderer density is then
        // derived from it.
        SizeF density = new SizeF((float) (coords.lat * (computeScale)), (float) (coords.lon * (computeScale)));
        // sceneWidth and sceneHeight are the values just set by mapSizeFor, so mapSizeFor must run
        // before these copies.
        final double sceneW = sceneWidth;
        final double sceneH = sceneHeight;
        // Rendering runs on pdfThread. Renderer state is set in the task, so each export applies
        // its own values in posting order.
        pdfHandler.post(new Runnable() {
            @Override
            public void run() {
                renderer.setScaleParams(computeScale, sceneW, sceneH, options.scale);
                // Density is the smaller bitmap side / 3500 * 2, so a 7000 x 5000 bitmap renders
                // at 5000 / 3500 * 2 ≈ 2.86.
                renderer.setDensity(scaleFor(density));
                renderer.renderMap(options.center, new Size((int) density.getWidth(), (int) density.getHeight()), adjustZoom, options.track, options.waypoint, options.route, options.scalebar, options.declination, options.name, options.feature, options.photo, options.contour, options.gridLlType, progress, new ResultCallback<Bitmap>() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (options.resizing) {
                                // Aims for a 2000 px width but shrinks by at least half: 8000 px
                                // gives 0.25 and so 2000 px; 3000 px gives 0.67, capped to 0.5, so
                                // 1500 px. Any width under 4000 px hits the cap.
                                float scale = 2000 / (float) bitmap.getWidth();
                                if (scale > 0.5f) {
                                    scale = 0.5f;
                                }
                                bitmap = scaleBitmap(bitmap, scale);
                            }
                            // saveJpeg returns null on any failure, which becomes an unsuccessful
                            // StringResult; progress is finished before the callback on every
                            // path.
                            String filePath = saveJpeg(bitmap, "output.jpg");
                            if (progress != null) { progress.finish(); }
                            if (callback != null) { callback.onResult(new FileNames.StringResult(filePath != null, filePath)); }
                        } else {
                            if (progress != null) { progress.finish(); }
                            if (callback != null) { callback.onResult(new FileNames.StringResult(false, null)); }
                        }
                    }
                });
            }
        });
    }

    // -------------------------------------------------------------------------
    // Export map tiles to PDF
    // -------------------------------------------------------------------------
    void exportPdf(PdfSettings options, ProgressDialog progress, ResultCallback<FileNames.StringResult> callback) {
        this.options = options;
        // Same checks as exportJpeg, but an invalid paper index reports a failed StringResult
        // instead of null.
        if (options.paper < 0 || options.paper >= pageSizes.length) {
            if (progress != null) { progress.finish(); }
            if (callback != null) { callback.onResult(new FileNames.StringResult(false, null)); }
            return;
        }
        marginPt = ((double) options.margin / metersPerInch) * pdfDpi;
        int adjustZoom = zoomFor(options.scale);
        FileNames.LatLon coords = mapSizeFor(options.center, adjustZoom, options.paper, marginPt, options.orientation, options.scale);
        SizeF density = new SizeF((float) (coords.lat * (computeScale)), (float) (coords.lon * (computeScale)));
        // Page size follows the orientation the same way mapSizeFor sized the printable area, so
        // the bitmap's aspect matches the page less its margins.
        SizeF pageSize = pageSizeFor(options.paper, options.orientation);
        // Margin and scene sizes are copied into finals before posting, so a later export that
        // changes marginPt or sceneWidth cannot change this pending task.
        final float pageMargin = (float) marginPt;
        final double sceneW = sceneWidth;
        final double sceneH = sceneHeight;
        pdfHandler.post(new Runnable() {
            @Override
            public void run() {
                renderer.setScaleParams(computeScale, sceneW, sceneH, options.scale);
                renderer.setDensity(scaleFor(density));
                renderer.renderMap(options.center, new Size((int) density.getWidth(), (int) density.getHeight()), adjustZoom, options.track, options.waypoint, options.route, options.scalebar, options.declination, options.name, options.feature, options.photo, options.contour, options.gridLlType, progress, new ResultCallback<Bitmap>() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (options.resizing) {
                                float scale = 2000 / (float) bitmap.getWidth();
                                if (scale > 0.5f) {
                                    scale = 0.5f;
                                }
                                bitmap = scaleBitmap(bitmap, scale);
                            }
                            // Fits the bitmap inside the page less its margins; a null result
                            // marks failure.
                            String result = writePdf(bitmap, pageSize, pageMargin, "output.pdf");
                            if (progress != null) { progress.finish(); }
                            if (callback != null) { callback.onResult(new FileNames.StringResult(result != null, result)); }
                        } else {
                            if (progress != null) { progress.finish(); }
                            if (callback != null) { callback.onResult(new FileNames.StringResult(false, null)); }
                        }
                    }
                });
            }
        });
    }

    // -------------------------------------------------------------------------
    // Write bitmap into PDF file
    // -------------------------------------------------------------------------
    String writePdf(Bitmap bitmap, SizeF pageSize, float marginPt, String name) {
        PdfDocument pdfDocument = new PdfDocument();
        int pageWidth = (int) pageSize.getWidth();
        int pageHeight = (int) pageSize.getHeight();
        // Fits by width first, then by height if the image is too tall, keeping the aspect ratio.
        // A 1000 x 500 bitmap on a 595 x 842 page with 28.35 pt margins gives maxDrawW 595 - 56 =
        // 539 and drawH 539 / 2 = 269, which is under maxDrawH 786.
        float imageAspect = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        // The doubled margin is truncated to whole points before it is subtracted.
        int maxDrawW = pageWidth - (int) (marginPt * 2);
        int drawW = maxDrawW;
        int drawH = (int) (drawW / imageAspect);
        int maxDrawH = pageHeight - (int) (marginPt * 2);
        if (drawH > maxDrawH) {
            drawH = maxDrawH;
            drawW = (int) (drawH * imageAspect);
        }
        // One page at the full page size, numbered 1.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        // Centers the image: in the example, left = (595 - 539) / 2 = 28 and top = (842 - 269) / 2
        // = 286.
        int left = (pageWidth - drawW) / 2;
        int top = (pageHeight - drawH) / 2;
        Rect src = FileNames.makeRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = FileNames.makeRectF(left, top, drawW, drawH);
        page.getCanvas().drawBitmap(bitmap, src, dst, null);
        pdfDocument.finishPage(page);
        // The temp/pdf entry is deleted and re-created before the file is written; saveJpeg does
        // the same, so the two exports share that location.
        FileNames.deleteFilesEntry("temp", "pdf");
        FileNames.ensureNestedFilesDir("temp", "pdf");
        File tempDir = FileNames.getFilesFile("temp", "pdf");
        File file = new File(tempDir, name);
        try {
            // try-with-resources closes the stream. On IOException the document is closed and null
            // returned; otherwise it is closed after the write and the absolute path returned.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                pdfDocument.writeTo(fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
            pdfDocument.close();
            return null;
        }
        pdfDocument.close();
        return file.getAbsolutePath();
    }

    // -------------------------------------------------------------------------
    // Attach application and logo view, also to the renderer
    // -------------------------------------------------------------------------
    void attach(SuperDemApplication app, WidgetLogoView logoView) {
        this.app = app;
        this.logoView = logoView;
        // The renderer gets the same application and logo view; syncIconPlacer runs only after
        // both are set.
        this.renderer.application = app;
        this.renderer.logoView = logoView;
        this.renderer.syncIconPlacer();
    }

    // -------------------------------------------------------------------------
    // Calculate page size based on orientation
    // -------------------------------------------------------------------------
    SizeF pageSizeFor(int size, int orientation) {
        // An invalid index gives a 0 x 0 size instead of throwing.
        if (size < 0 || size >= pageSizes.length) {
            return new SizeF(0, 0);
        }
        float width = pageSizes[size].getWidth();
        float height = pageSizes[size].getHeight();
        // Orientation 1 swaps the sides, and every stored size is taller than wide, so it yields a
        // wider page; any other value keeps the stored order.
        if (orientation == 1) {
            width = pageSizes[size].getHeight();
            height = pageSizes[size].getWidth();
        }
        return new SizeF(width, height);
    }

    // -------------------------------------------------------------------------
    // Calculate map size in pixels for the printable page area;
    // stores the ground size in meters in sceneWidth/sceneHeight
    // -------------------------------------------------------------------------
    FileNames.LatLon mapSizeFor(LatLng center, int zoom, int pageSizeIndex, double marginPt, int orientation, int distance) {
        // Pixels per meter at the center for this zoom.
        double density = metersPerPixel(center, zoom);
        if (pageSizeIndex < 0 || pageSizeIndex >= pageSizes.length) {
            return new FileNames.LatLon(0, 0);
        }
        // Printable area in points after removing the margin on both sides.
        double pageWidth = pageSizes[pageSizeIndex].getWidth() - (2.0 * marginPt);
        double pageHeight = pageSizes[pageSizeIndex].getHeight() - (2.0 * marginPt);
        if (orientation == 1) {
            pageWidth = pageSizes[pageSizeIndex].getHeight() - (2.0 * marginPt);
            pageHeight = pageSizes[pageSizeIndex].getWidth() - (2.0 * marginPt);
        }
        // Paper points to ground meters: points / 72 inches, times 0.0254 m, times the scale
        // denominator. For 595 pt with no margin at scale 25000: 595 / 72 * 0.0254 * 25000 ≈ 5248
        // m.
        double sceneWidth = ((pageWidth / pdfDpi) * metersPerInch) * (double) distance;
        double sceneHeight = ((pageHeight / pdfDpi) * metersPerInch) * (double) distance;
        this.sceneWidth = sceneWidth;
        this.sceneHeight = sceneHeight;
        // Ground meters times pixels per meter gives pixels: at 0.5 px/m, 5248 m becomes about
        // 2624 px.
        return new FileNames.LatLon((sceneWidth * density), (sceneHeight * density));
    }

    // -------------------------------------------------------------------------
    // Calculate top-left and bottom-right lat/lon bounds of export area
    // -------------------------------------------------------------------------
    FileNames.PairOfPairs tileBoundsFor(LatLng center, int pageSizeIndex, int orientation, int distance, double marginMeters) {
        if (pageSizeIndex < 0 || pageSizeIndex >= pageSizes.length) {
            return new FileNames.PairOfPairs(new FileNames.DoublePair(0, 0), new FileNames.DoublePair(0, 0));
        }
        // The margin converts to points as in the exports; calling this method also overwrites
        // sceneWidth and sceneHeight through mapSizeFor.
        double margin = ((marginMeters / metersPerInch) * pdfDpi);
        int adjustedZoom = zoomFor(distance);
        FileNames.LatLon coords = mapSizeFor(center, adjustedZoom, pageSizeIndex, margin, orientation, distance);
        SizeF density = new SizeF((float) (coords.lat * (computeScale)), (float) (coords.lon * (computeScale)));
        // Fractional tile coordinates, with lat used as x and lon as y; times 256 they are global
        // pixel coordinates at that zoom.
        FileNames.LatLon tile = FileNames.latLonToTile(center.latitude, center.longitude, adjustedZoom);
        double tileX = tile.lat * (double) 256;
        double tileY = tile.lon * (double) 256;
        // A negative pixel coordinate yields an all-zero pair of corners.
        if (tileX < 0 || tileY < 0) {
            return new FileNames.PairOfPairs(new FileNames.DoublePair(0, 0), new FileNames.DoublePair(0, 0));
        }
        // Dividing by computeScale undoes the multiplication above, so the half-extents are in
        // tile pixels and the area is centered on the given point.
        double leftX = tileX - (density.getWidth() / computeScale) / 2;
        double rightX = tileX + (density.getWidth() / computeScale) / 2;
        double topY = tileY - (density.getHeight() / computeScale) / 2;
        double bottomY = tileY + (density.getHeight() / computeScale) / 2;
        // The pixel corners go back to fractional tiles and then to lat/lon.
        FileNames.LatLon topLeft = FileNames.tileToLatLon(leftX / (double) 256, topY / (double) 256, adjustedZoom);
        FileNames.LatLon bottomRight = FileNames.tileToLatLon(rightX / (double) 256, bottomY / (double) 256, adjustedZoom);
        return new FileNames.PairOfPairs(new FileNames.DoublePair(topLeft.lat, topLeft.lon), new FileNames.DoublePair(bottomRight.lat, bottomRight.lon));
    }

    // -------------------------------------------------------------------------
    // Rendering density derived from the smaller side of the given size
    // -------------------------------------------------------------------------
    double scaleFor(SizeF maxSize) {
        // Only the smaller side counts: 3000 x 7000 gives 3000 / 3500 * 2 ≈ 1.71.
        float width = maxSize.getWidth();
        float height = maxSize.getHeight();
        int base = 3500;
        int resolution = 2;
        if (width < height) {
            return ((double) width / (double) base) * (double) resolution;
        }
        return (height / (double) base) * (double) resolution;
    }

    /**
     * Same rule as scaleFor with a 4000 base, used for route maps and thumbnails; a smaller side
     * of 2000 gives density 1.0.
     */
    double scaleForSize(SizeF maxSize) {
        float width = maxSize.getWidth();
        float height = maxSize.getHeight();
        int base = 4000;
        int resolution = 2;
        if (width < height) {
            return ((double) width / (double) base) * (double) resolution;
        }
        return (height / (double) base) * (double) resolution;
    }

    // -------------------------------------------------------------------------
    // Compute how many pixels make one meter at given zoom and location
    // -------------------------------------------------------------------------
    double metersPerPixel(LatLng center, int zoom) {
        // Measures the ground distance between points one tile left and one tile right of the
        // center. It divides the 512 pixels between them by that distance, so points 2000 m apart
        // give 512 / 2000 = 0.256 px/m.
        FileNames.LatLon tileCoordinates = FileNames.latLonToTile(center.latitude, center.longitude, zoom);
        double tileX = tileCoordinates.lat;
        double tileY = tileCoordinates.lon;
        FileNames.LatLon tile1 = FileNames.tileToLatLon(tileX - (double) 1, tileY, zoom);
        FileNames.LatLon tile2 = FileNames.tileToLatLon(tileX + (double) 1, tileY, zoom);
        double distance = geo.distance(tile1.lat, tile1.lon, tile2.lat, tile2.lon);
        // A zero distance would divide by zero, so 1 is returned instead.
        if (distance != (double) 0) {
            double scale = 256;
            return scale * ((tileX + (double) 1) - (tileX - (double) 1)) / distance;
        }
        return (double) 1;
    }

    // -------------------------------------------------------------------------
    // Decide zoom level based on the map scale
    // -------------------------------------------------------------------------
    int zoomFor(int distance) {
        // Reads the active map's maximum zoom through app.
        int maxZoom = app.mapControl.mapInfoStore.getEntryMaxZoom(app.mapControl.mapId);
        int adjustZoom = 16;
        // Thresholds on the scale denominator: up to 1000 gives 20, 2000 gives 19, 5000 gives 18
        // and 10000 gives 17; anything larger gives 16.
        if (distance <= 1000) {
            adjustZoom = 20;
        } else if (distance <= 2000) {
            adjustZoom = 19;
        } else if (distance <= 5000) {
            adjustZoom = 18;
        } else if (distance <= 10000) {
            adjustZoom = 17;
        }
        // A map whose maximum zoom is 15 gets 15 at every scale.
        if (adjustZoom > maxZoom) {
            adjustZoom = maxZoom;
        }
        return adjustZoom;
    }

    // -------------------------------------------------------------------------
    // Render thumbnail image of route with its profile chart
    // -------------------------------------------------------------------------
    void renderThumbnail(int currentTrack, ProgressDialog progress, boolean useBrandIcons, Bitmap userImage, String label, ResultCallback<Bitmap> callback) {
        currentZoom = currentTrack;
        lastCallback = callback;
        renderRoute(currentTrack, progress, useBrandIcons, new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap != null) {
                    // A bitmap under 10 px on either side is passed back unchanged, with no chart.
                    if (bitmap.getWidth() < 10 || bitmap.getHeight() < 10) {
                        if (callback != null) { callback.onResult(bitmap); }
                        return;
                    }
                    Point topLeft = new Point(0, 0);
                    Point userImageTopLeft = new Point(100, 200);
                    Point labelTopLeft = new Point(50, 20);
                    Point chartTopLeft = new Point(100, 0);
                    Size bitmapSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                    // The chart is the bitmap size / 1.8 * 0.8, about 44%: a 2000 x 1000 route
                    // bitmap gives an 888 x 444 chart.
                    Size chartSize = new Size((int) (((double) (bitmapSize.getWidth()) / 1.8) * 0.8), (int) (((double) (bitmapSize.getHeight()) / 1.8) * 0.8));
                    // topLeft is 0,0, so the thumbnail has exactly the route bitmap's size.
                    Size thumbnailSize = new Size(topLeft.x + bitmapSize.getWidth() + topLeft.x, topLeft.y + bitmapSize.getHeight() + topLeft.y);
                    double densityScale = scaleForSize(new SizeF(thumbnailSize.getWidth(), thumbnailSize.getHeight()));
                    ResultCallback<Bitmap> chartCallback = new ResultCallback<Bitmap>() {
                        @Override
                        public void onResult(Bitmap chartBitmap) {
                            if (chartBitmap != null) {
                                Bitmap.Config config = Bitmap.Config.ARGB_8888;
                                Bitmap thumbnail = Bitmap.createBitmap((int) thumbnailSize.getWidth(), (int) thumbnailSize.getHeight(), config);
                                thumbnail.eraseColor(0xFFF5F5F0);
                                Canvas canvas = new Canvas(thumbnail);
                                FileNames.drawBitmapOn(canvas, bitmap, topLeft.x, topLeft.y, bitmapSize.getWidth(), bitmapSize.getHeight());
                                // The chart sits 100 px from the left with its bottom on the
                                // bitmap's bottom edge; a 444-high chart on a 1000-high bitmap
                                // starts at y = 1000 - 0 - 444 = 556.
                                canvas.drawBitmap(chartBitmap, FileNames.makeRect(0, 0, chartBitmap.getWidth(), chartBitmap.getHeight()), FileNames.makeRect(topLeft.x + chartTopLeft.x, topLeft.y + bitmapSize.getHeight() - chartTopLeft.y - chartBitmap.getHeight(), chartBitmap.getWidth(), chartBitmap.getHeight()), null);
                                FileNames.drawNoScaleLabelOn(canvas, label, 35.0, "Arial", FileNames.makeRect(topLeft.x + labelTopLeft.x, topLeft.y + labelTopLeft.y, labelTopLeft.x + 440, labelTopLeft.y + 300));
                                if (callback != null) { callback.onResult(thumbnail); }
                            } else {
                                if (callback != null) { callback.onResult(null); }
                            }
                        }
                    };
                    // The profile is requested only once the route bitmap exists, so both images
                    // are ready when the thumbnail is composed; a null chart yields a null
                    // thumbnail.
                    renderProfile(new SizeF(chartSize.getWidth(), chartSize.getHeight()), currentTrack, chartCallback);
                } else {
                    if (callback != null) { callback.onResult(null); }
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    // Render profile chart for a given track
    // -------------------------------------------------------------------------
    void renderProfile(SizeF chartSize, int currentTrack, ResultCallback<Bitmap> callback) {
        // An invalid track index returns null at once, without loading track data.
        if (currentTrack < 0 || currentTrack >= this.app.trackManager.tracks.size()) {
            if (callback != null) { callback.onResult(null); }
            return;
        }
        ArrayList<FileNames.LongMixedRecord> samples = new ArrayList<FileNames.LongMixedRecord>();
        // The points are loaded for this work and unloaded before posting; the posted chart task
        // uses the list taken from copyPoints while the points were loaded.
        this.app.trackManager.ensureLoaded(currentTrack);
        ArrayList<TrackPoint> trackPoints = this.app.trackManager.copyPoints(this.app.trackManager.tracks.get(currentTrack).points);
        double distance = 0;
        this.bounds = new TrackStats(0, 0, 99999, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99999, 0, 0);
        // The starting stats are replaced by computeSegmentStats over the whole track, from the
        // first to the last point index.
        this.bounds = this.app.trackManager.computeSegmentStats(this.app.trackManager.tracks.get(currentTrack).points, 0, this.app.trackManager.tracks.get(currentTrack).points.size() - 1, this.bounds);
        ArrayList<Double> alDistances = new ArrayList<Double>();
        // Builds the cumulative distance at each point using distance method 2, starting at 0. For
        // three points 100 m apart with the first flagged 2, the distances are 0, 0 and 100.
        for (int i = 0; i < trackPoints.size(); i++) {
            // flag bit 2 marks a gap after the point: no distance to the next one
            if (i > 0 && (trackPoints.get(i - 1).flags & 2) != 2) {
                distance +=
                        this.geo.distanceByMethod(trackPoints.get(i - 1).latitude, trackPoints.get(i - 1).longitude, trackPoints.get(i).latitude, trackPoints.get(i).longitude, 2);
            }
            alDistances.add(distance);
        }
        long totalTimeOfTrack = 0;
        long seconds1970 = -1;
        // The accumulated time skips the first point and any point flagged 1, and each sample
        // stores it divided by 1000. Times 0, 5000 and 12000 with the second point flagged 1 give
        // 0, 0 and 7.
        for (int i = 0; i < trackPoints.size(); i++) {
            if (seconds1970 >= 0) {
                // flag bit 1 excludes the time since the previous point
                if ((trackPoints.get(i).flags & 1) != 1) {
                    totalTimeOfTrack += (trackPoints.get(i).time - seconds1970);
                }
            }
            // Sample fields: first is the distance, second the time, third the altitude times 100
            // as an int (123.456 becomes 12345), fourth and fifth the latitude and longitude,
            // sixth the point index.
            FileNames.LongMixedRecord alSample = new FileNames.LongMixedRecord(0.0, 0L, 0, 0.0, 0.0, 0);
            alSample.second = totalTimeOfTrack / 1000;
            alSample.fourth = trackPoints.get(i).latitude;
            alSample.fifth = trackPoints.get(i).longitude;
            alSample.third = (int) (trackPoints.get(i).altitude * 100);
            alSample.sixth = i;
            alSample.first = alDistances.get(i);
            samples.add(alSample);
            seconds1970 = trackPoints.get(i).time;
        }
        this.app.trackManager.unloadTrackPoints(currentTrack);
        pdfHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each chart gets a new renderer with the current options' graph type and scale
                // 2.0.
                ImageRenderer droidRenderer = new ImageRenderer();
                droidRenderer.graphType = options.graphType;
                droidRenderer.setScale(2.0);
                droidRenderer.render(chartSize, samples, trackPoints, new ResultCallback<Bitmap>() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (callback != null) { callback.onResult(bitmap); }
                        } else {
                            if (callback != null) { callback.onResult(null); }
                        }
                    }
                });
            }
        });
    }

    // -------------------------------------------------------------------------
    // Render route image for thumbnail
    // -------------------------------------------------------------------------
    void renderRoute(int currentTrack, ProgressDialog progress, boolean useBrandIcons, ResultCallback<Bitmap> callback) {
        if (currentTrack < 0 || currentTrack >= this.app.trackManager.tracks.size()) {
            if (callback != null) { callback.onResult(null); }
            return;
        }
        // Padding in pixels added on each side of the route extent.
        int forHalfMap = 200;
        double minLatitude = -90;
        double maxLatitude = 90;
        double minLongitude = -180;
        double maxLongitude = 180;
        this.app.trackManager.ensureLoaded(currentTrack);
        for (int i = 0; i < this.app.trackManager.tracks.get(currentTrack).points.size(); i++) {
            if (minLatitude < this.app.trackManager.tracks.get(currentTrack).points.get(i).latitude) {
                minLatitude = this.app.trackManager.tracks.get(currentTrack).points.get(i).latitude;
            }
            if (maxLatitude > this.app.trackManager.tracks.get(currentTrack).points.get(i).latitude) {
                maxLatitude = this.app.trackManager.tracks.get(currentTrack).points.get(i).latitude;
            }
            if (minLongitude < this.app.trackManager.tracks.get(currentTrack).points.get(i).longitude) {
                minLongitude = this.app.trackManager.tracks.get(currentTrack).points.get(i).longitude;
            }
            if (maxLongitude > this.app.trackManager.tracks.get(currentTrack).points.get(i).longitude) {
                maxLongitude = this.app.trackManager.tracks.get(currentTrack).points.get(i).longitude;
            }
        }
        // The points are unloaded once the extent is known; the rest works from the extent alone.
        this.app.trackManager.unloadTrackPoints(currentTrack);
        int maxZoom = this.app.mapControl.mapInfoStore.getEntryMaxZoom(this.app.mapControl.mapId);
        int minZoom = this.app.mapControl.mapInfoStore.getEntryMinZoom(this.app.mapControl.mapId);
        double currentPixelWidth = 0;
        double currentPixelHeight = 0;
        int maxPixelsSide = 2048;
        int maxZoomFound = minZoom;
        double pixelWidth = 0;
        double pixelHeight = 0;
        double seachingZoom = minZoom;
        // Keep the largest zoom whose route extent still fits into maxPixelsSide
        while (true) {
            FileNames.LatLon tile1 = FileNames.latLonToTile(minLatitude, minLongitude, (int) seachingZoom);
            FileNames.LatLon tile2 = FileNames.latLonToTile(maxLatitude, maxLongitude, (int) seachingZoom);
            // Extent in pixels at this zoom: the tile difference times 256 times computeScale,
            // with x taken from the lat field and y from lon.
            currentPixelWidth = (tile1.lat * (double) 256) * (this.computeScale) - tile2.lat * (double) 256 * (this.computeScale);
            currentPixelHeight = tile2.lon * (double) 256 * (this.computeScale) - tile1.lon * (double) 256 * (this.computeScale);
            // The larger side decides; once it passes 2048, the previous zoom's values remain the
            // result.
            if (currentPixelWidth > currentPixelHeight) {
                if (currentPixelWidth > maxPixelsSide) {
                    break;
                }
            } else {
                if (currentPixelHeight > maxPixelsSide) {
                    break;
                }
            }
            pixelWidth = currentPixelWidth;
            pixelHeight = currentPixelHeight;
            maxZoomFound = (int) seachingZoom;
            seachingZoom++;
            // The search stops at the map's maximum zoom. If even minZoom is too large, pixelWidth
            // and pixelHeight stay 0 and maxZoomFound stays minZoom.
            if (seachingZoom > maxZoom) {
                break;
            }
        }
        // The square's side is the larger extent, at least 1024, plus 200 px on each side: a 1500
        // px extent gives 1900 x 1900, and a 0 extent gives 1424 x 1424.
        double pixelLength = pixelHeight;
        if (pixelWidth > pixelHeight) {
            pixelLength = pixelWidth;
        }
        if (pixelLength < 1024) {
            pixelLength = 1024;  // Normalised minimum size
        }
        pixelWidth = pixelLength + 2 * forHalfMap;
        pixelHeight = pixelLength + 2 * forHalfMap;
        double centerLatitude = (maxLatitude + minLatitude) / 2.0;
        double centerLongitude = (maxLongitude + minLongitude) / 2.0;
        // The center of the extent in tiles at the chosen zoom, used to find the square's corner
        // lat/lon.
        FileNames.LatLon centerTile = FileNames.latLonToTile(centerLatitude, centerLongitude, maxZoomFound);
        FileNames.LatLon topLeftCenter =
                FileNames.tileToLatLon(centerTile.lat - pixelWidth / 2 / (double) 256 / (this.computeScale), centerTile.lon - pixelHeight / 2 /
                        (double) 256 / (this.computeScale), maxZoomFound);
        FileNames.LatLon bottomRightCenter =
                FileNames.tileToLatLon(centerTile.lat + pixelWidth / 2 / (double) 256 / (this.computeScale), centerTile.lon + pixelHeight / 2 /
                        (double) 256 / (this.computeScale), maxZoomFound);
        // The map is widened by 80% and heightened by 12%, so 1900 x 1900 becomes 3420 x 2128.
        // Moving the center by half the added span on each axis puts all the added area on one
        // side instead of splitting it.
        double offsetX = 0.8;
        double offsetY = (double) 0.12;
        SizeF mapSize = new SizeF((float) (pixelWidth + offsetX * pixelWidth), (float) (pixelHeight + offsetY * pixelHeight));
        LatLng newCenterLatLon = new LatLng(centerLatitude - (bottomRightCenter.lat - topLeftCenter.lat) * offsetY / 2,
                centerLongitude + (bottomRightCenter.lon - topLeftCenter.lon) * offsetX / 2);
        int zoom = maxZoomFound;
        pdfHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the exports, sceneWidth and sceneHeight are read when the task runs, so
                // they hold whatever the last mapSizeFor call set.
                renderer.setScaleParams(computeScale, sceneWidth, sceneHeight, options.scale);
                renderer.setDensity(scaleForSize(mapSize));
                renderer.renderRouteMap(newCenterLatLon, new Size((int) mapSize.getWidth(), (int) mapSize.getHeight()), zoom, currentTrack, useBrandIcons, options.removeStart, options.removeLast, options.showArrow, progress, new ResultCallback<Bitmap>() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (callback != null) { callback.onResult(bitmap); }
                        } else {
                            if (callback != null) { callback.onResult(null); }
                        }
                    }
                });
            }
        });
    }

    public Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Both sides use the same factor and are truncated: 1001 x 501 at 0.5 becomes 500 x 250.
        int newWidth = (int) (bitmap.getWidth() * scale);
        int newHeight = (int) (bitmap.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    // -------------------------------------------------------------------------
    // Save bitmap as JPEG file
    // -------------------------------------------------------------------------
    String saveJpeg(Bitmap bitmap, String name) {
        // Clears and re-creates temp/pdf like writePdf, then removes any leftover file with the
        // same name.
        FileNames.deleteFilesEntry("temp", "pdf");
        FileNames.ensureNestedFilesDir("temp", "pdf");
        File tempDir = FileNames.getFilesFile("temp", "pdf");
        File f = new File(tempDir, name);
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream fos;
        try {
            // If the file cannot be opened, null is returned before any stream exists.
            fos = new FileOutputStream(f);
        } catch (Exception e) {
            return null;
        }
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            ByteArrayOutputStream boa = new ByteArrayOutputStream();
            // The bitmap is compressed to JPEG at quality 80 entirely in memory, then written in
            // one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, boa);
            byte[] bytes = boa.toByteArray();
            dos.write(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Flush and close run on both paths; if they fail, null is returned after a second
                // close attempt.
                dos.flush();
                dos.close();
            } catch (Exception e) {
                try {
                    dos.close();
                } catch (Exception e2) {
                }
                return null;
            }
        }
        return f.getAbsolutePath();
    }

    // Set options manually
    void setOptions(PdfSettings options) {
        // Sets the options that renderRoute and renderProfile read when no export has set them.
        this.options = options;
    }
}
