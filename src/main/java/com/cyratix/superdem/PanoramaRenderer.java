/*
 * Turns elevation tiles into a rendered terrain panorama and draws its overlays. A start method
 * does the setup in order. It sizes the image from the display and builds viewSettings through
 * updateViewSettings, which may wait for a ground-height lookup. It then collects the zoom-10
 * tiles in range, prepares the projector and triangle templates in prepareRender, and requests
 * missing tiles in preloadTiles. runRenderAsync then runs renderPanorama on a background
 * HandlerThread, which meshes each tile, hands it to sphereRenderer and gathers on-screen place
 * and waypoint markers, handing preview bitmaps and marker lists to the main thread by posted
 * runnables. The draw methods lay the azimuth scale, non-overlapping labels, the selected label
 * and sun and moon symbols over the bitmap, and the bounds they store feed the hit tests
 * findMarkerNear and findMarkerAt; stored panoramas can be loaded instead of rendered, and
 * saveState and restoreState snapshot and bring back the whole view.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PanoramaRenderer {
    /**
     * Receives loading and rendering progress through setVolume and setMuted; the start methods
     * call its getState without a null check, so it must be set before they run.
     */
    OverlayControl progressListener = null;
    /**
     * onDone is called after each preview refresh and once at the end of renderPanorama, on the
     * thread running the render.
     */
    Task completionListener = null;
    /**
     * Converts geodetic points to the three-component mesh coordinates around the reference set in
     * prepareRender, and gives the bearings and distances used for tile selection.
     */
    GeoCalculator astroCalc = new GeoCalculator();
    GeoConverter gridRef = new GeoConverter();
    /**
     * Holds the viewport, camera, color buffer and depth buffer of the render; prepareRender
     * configures it and renderPanorama draws every block into it.
     */
    G3dExe sphereRenderer = new G3dExe();
    SuperDemApplication app = null;
    /**
     * Set to 1 while a start method fetches tiles, 2 once runRenderAsync posts the render, 3 after
     * a stored panorama loads, and back to 0 when a start is cancelled during fetching.
     */
    int renderState = 0;
    /**
     * 0 for a panorama rendered here, 1 for one loaded from app.panoramaStore; drawLabels and
     * drawSelectedLabel pick their place and waypoint lists by it and draw nothing for any other
     * value.
     */
    int sourceMode = 0;
    /**
     * Set to 1 only by startPanoramaFromActivity: collectGridPoints then also demands
     * isVisibleBlock, and renderPanorama publishes a preview before the first block. Full-circle
     * starts, loads and restoreState set 0.
     */
    int phase = 0;
    /**
     * Read only by the setMuted calls, which receive true while it is false and the block index is
     * at most 3.
     */
    boolean previewMode = false;
    boolean cancelled = false;
    ValueProvider<Boolean> cancelCallback = null;
    /**
     * Panorama size in display pixels. The rendered bitmap is scaledWidth by scaledHeight, and
     * marker positions, which are in bitmap pixels, are converted by multiplying with panoWidth /
     * scaledWidth and panoHeight / scaledHeight.
     */
    float panoWidth = 1280.0F;
    float panoHeight = 400.0F;
    float scaledWidth = 1280.0F;
    float scaledHeight = 400.0F;
    /**
     * Ratio of the render bitmap to the panorama, chosen once in the constructor from the free
     * heap.
     */
    double memoryScale = 2.0;
    Bitmap panoramaBitmap = null;
    /**
     * Horizontal field of view in degrees that startPanoramaFromActivity renders.
     */
    double stepDegrees = 30.0;
    /**
     * Zoom-10 tile coordinates in first and second, in ring order from the viewpoint's tile
     * outwards, followed by the neighbour tiles addNeighborPoints appends; preloadTiles fetches
     * this whole list.
     */
    ArrayList<PanoramaBlock> candidateBlocks = new ArrayList<>();
    /**
     * Copy of candidateBlocks taken before the neighbours are appended, so neighbour-only tiles
     * are fetched for border samples but never meshed.
     */
    ArrayList<PanoramaBlock> blocksToRender = new ArrayList<>();
    /**
     * Settings of the panorama on show; replaced as a whole by updateViewSettings,
     * loadSavedPanorama and restoreState rather than edited field by field.
     */
    PanoramaData viewSettings = new PanoramaData(false, "", "", "", new FileNames.ValueTriple(0.0, 0.0, 0.0), 0.0, 0.0,
            0.0, 0.0, 360.0, 90.0, 1.0, 300000.0, false,
            0L, 1.0, false, false, false, 43200.0, 3600.0, 0L);
    /**
     * The saved fields form one snapshot, written together by saveState and read back together by
     * restoreState.
     */
    float savedViewWidth = 1280.0F;
    float savedViewHeight = 400.0F;
    float savedScaledWidth = 1280.0F;
    float savedScaledHeight = 400.0F;
    Bitmap savedBitmap = null;
    PanoramaData savedSettings = new PanoramaData(false, "", "", "", new FileNames.ValueTriple(0.0, 0.0, 0.0), 0.0, 0.0,
            0.0, 0.0, 360.0, 90.0, 1.0, 300000.0, false,
            0L, 1.0, false, false, false, 43200.0, 3600.0, 0L);
    ArrayList<ViewSnapshot> savedMarkers = new ArrayList<>();
    int savedMode = 0;
    ArrayList<Landmark> savedPoints = new ArrayList<>();
    /**
     * Markers read by drawing and hit tests on the main thread. style holds the bitmap-pixel
     * position and depth, index points into the place or waypoint list, and zoom is read as the
     * kind: 0 for a place, 1 for a waypoint.
     */
    ArrayList<ViewSnapshot> markers = new ArrayList<>();
    /**
     * Filled by renderPanorama on the render thread; the posted runnables install copies of it as
     * markers, so markers is never appended to from the render thread.
     */
    ArrayList<ViewSnapshot> pendingMarkers = new ArrayList<>();
    /**
     * Label rectangles already placed in the current drawLabelList pass; findFreeLabelRect rejects
     * any rectangle that intersects one of them.
     */
    ArrayList<TileRect> labelBoxes = new ArrayList<>();
    /**
     * Preallocated by prepareRender to 66049 entries, 257 × 257, so buildBlockMesh can overwrite
     * them in place for every tile; projectedVertices has the same length.
     */
    ArrayList<Point4> vertices = new ArrayList<>();
    /**
     * One triangle template per entry of levelSteps, indexed by levelIndex, built by
     * prepareRender.
     */
    ArrayList<ArrayList<Triangle>> triangleLevels = new ArrayList<>();
    /**
     * Working copy of a template that splitOccludedTriangles rewrites for the first four blocks.
     */
    ArrayList<Triangle> activeTriangles = new ArrayList<>();
    ArrayList<ProjectedVertex> projectedVertices = new ArrayList<>();
    int blockSize = 1;
    int levelIndex = 0;
    /**
     * Sample strides of the mesh detail levels; 256 divides by each, so a tile always splits into
     * whole cells.
     */
    int[] levelSteps = {1, 2, 4, 8, 16, 32, 64};
    boolean ready = false;
    /**
     * Frame of the selected label last drawn by drawSelectedLabelFor; findMarkerAt treats taps
     * inside it, grown by 5 px, as hits on the selected marker.
     */
    RectF vis = new RectF();
    /**
     * Background RGBA bytes that fillRgbaPixels writes into every pixel before any terrain is
     * drawn.
     */
    int bgRed = 202;
    int bgGreen = 226;
    int bgBlue = 255;
    int bgAlpha = 255;
    // astro
    boolean astroEnabled = true;
    /**
     * Moment for the sun and moon positions; updateAstroTimes reads it as UTC calendar fields,
     * while trail labels format it in the default time zone.
     */
    Date observationTime = new Date();
    double sunAzimuth = 0.0;
    double sunAltitude = 0.0;
    double moonAzimuth = 0.0;
    double moonAltitude = 0.0;
    /**
     * Value from findMoonPhaseDay. createOrbitPath turns it into the lit shape, 15 giving a full
     * disc and 0 or 30 a shape of no width, and the moon label shows it rounded in brackets.
     */
    double moonPhase = 0.0;
    boolean astroTrail = false;
    /**
     * Seconds covered on each side of observationTime by the trails; trailGap is the step in
     * seconds between trail points.
     */
    double trailDuration = 7200.0;
    double trailGap = 3600.0;
    /**
     * Built in pairs with moonTrail by updateAstroTimes, so both lists always have the same length
     * and the same time at each index; drawAstroOverlay reads sunTrail at moon indices on that
     * basis.
     */
    ArrayList<TrackPoint> sunTrail = new ArrayList<>();
    ArrayList<TrackPoint> moonTrail = new ArrayList<>();
    private UnitFormatter units = UnitFormatter.getInstance();
    /**
     * Header lines rebuilt by buildInfoLines, most of them a label and a value separated by a tab.
     */
    ArrayList<String> infoLines = new ArrayList<>();
    private VerticalTextRenderer textRenderer = new VerticalTextRenderer();
    // The stored panorama on show, whose slot a save overwrites; -1 for a new one.
    int selectedIndex = -1;
    /**
     * Cleared by prepareRender when the viewpoint fails FileNames.isInJapan, set again at the
     * start of each prepareRender.
     */
    boolean validLocation = true;
    /**
     * Background thread whose Handler runs renderPanorama and then the MainThreadPostTask in the
     * order they are posted.
     */
    private HandlerThread panoramaThread;
    private Handler panoramaHandler;

    /**
     * Picks memoryScale from the heap free at construction time, loads the astro preferences and
     * starts the background thread runRenderAsync posts to.
     */
    public PanoramaRenderer() {
        double scale = 1.0;
        memoryScale = 1.0;

        // メモリー厳しい場合縮小表示
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory() / 1024L;
        long mx = rt.maxMemory() / 1024L;
        long free = rt.freeMemory() / 1024L;
        Log.d("Debug", "totalemory[KB] = " + String.valueOf(total));
        Log.d("Debug", "maxMemory[KB] = " + String.valueOf(mx));
        Log.d("Debug", "freeMemory[KB] = " + String.valueOf(free));
        // Thresholds are in KB of freeMemory, which counts only unused space in the heap already
        // allocated, not up to maxMemory. Example: 8000 KB free is under 11000, so scale 0.75 and
        // a 4320-pixel-wide panorama renders 3240 pixels wide.
        if (free < 5000L) {
            scale = 0.5;
        } else if (free < 11000L) {
            scale = 0.75;
        }
        memoryScale = scale;
        loadPreferences();

        // Create HandlerThread
        panoramaThread = new HandlerThread("panoramaThread");
        panoramaThread.start();

        // Create Handler attached to background thread
        panoramaHandler = new Handler(panoramaThread.getLooper());
    }

    /**
     * Returns the current bitmap in both source modes; it is null until a preview, render or load
     * sets it and again after clearPanoramaBitmap or releaseBitmap.
     */
    Bitmap getPanoramaBitmap() {
        if (sourceMode == 0) {
            if (panoramaBitmap != null) {
                return panoramaBitmap;
            }
            return null;
        }
        return panoramaBitmap;
    }

    /**
     * Wraps sphereRenderer's RGBA bytes into a new ARGB_8888 bitmap. bytes must hold at least
     * width × height × 4 bytes; any error during the copy is swallowed and the bitmap is returned
     * as created.
     */
    public Bitmap createBitmapFromBytes(byte[] bytes, int width, int height) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            bitmap.copyPixelsFromBuffer(buffer);
        }
        catch (Throwable th) {

        }
        return bitmap;
    }

    double getAspectRatio() {
        WindowManager windowManager = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        double horizontalSpan = getScreenSpan(0);
        double verticalSpan = getScreenSpan(1);
        // The two spans are 4 and 1.5 times the display width, so the width cancels: 360 × w / 4w
        // = 90, times 1.5w, divided by w gives 135 for any nonzero width.
        return (360.0 * w / horizontalSpan) * verticalSpan / w;
    }

    /**
     * Builds the moon outline centred on (x, y) with a radius of 0.265 × spanPx; callers pass
     * pixels per degree, so the disc is 0.53 degrees of view across. The forward walk takes the
     * first two points of each group of four, the outer arc, and the backward walk the last two,
     * the inner curve, so the path runs along the outer edge and returns along the inner one.
     */
    Path createOrbitPath(double elev, float x, float y, double spanPx, Vector3 ref, Vector3 observer) {
        Path path = new Path();
        ArrayList<PointF> arcPoints = new ArrayList<>();
        fillArcPoints(arcPoints, elev, x, y, spanPx * 0.265, observer, ref);
        path.reset();

        int i = 0;

        path.moveTo(arcPoints.get(i).x, arcPoints.get(i).y);

        // i != 0 skips the point that moveTo already placed; each pass then adds the group's first
        // and second outer points and jumps to the next group.
        do {
            if (i != 0)
                path.lineTo(arcPoints.get(i).x, arcPoints.get(i).y);
            i++;
            path.lineTo(arcPoints.get(i).x, arcPoints.get(i).y);
            i += 3;
        } while (i < arcPoints.size());

        // Relies on fillArcPoints giving 35 groups (140 points). The backward walk starts at index
        // 139 and steps -1, -3 down to index 2.
        i = arcPoints.size() - 1;

        do {
            path.lineTo(arcPoints.get(i).x, arcPoints.get(i).y);
            i--;
            path.lineTo(arcPoints.get(i).x, arcPoints.get(i).y);
            i -= 3;
        } while (i >= 0);

        return path;
    }

    double getScreenSpan(int axis) {
        Display display = ((WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Axis 0 gives four display widths, any other axis one and a half.
        return size.x * (axis == 0 ? 4.0 : 1.5);
    }

    /**
     * True when the string contains a printable ASCII character.
     */
    boolean isPrintable(String mark) {
        // matches tests the whole string, and the .* on both sides make one character from space
        // to tilde enough. Example: a name of only kanji gives false, adding a digit or space
        // makes it true, and an empty string gives false.
        return mark.matches(".*[\\x20-\\x7E]+.*");
    }

    /** Fills the vertex list for a tile; returns the number of vertices written */
    int buildBlockMesh(PanoramaBlock block, ArrayList<Point4> pts,
             int[] elev, boolean zoomed) {
        // ix and iy are the zoom-10 tile x and y. blockSize and levelIndex are reset to full
        // detail here and read afterwards by renderPanorama to pick the matching triangle
        // template.
        int ix = block.first, iy = block.second;
        blockSize = levelSteps[0];
        levelIndex = 0;

        // LOD selection from the projected size of one sample step
        if (!zoomed) {
            // Two zero-height points one sample, 1/256 tile, apart near the tile's top-left are
            // projected. Under 1.5 px apart, the smallest stride whose cells reach 1.5 px wins,
            // else 64. Example: 0.4 px gives 0.4, 0.8, then 1.6 at stride 4, so blockSize 4 and
            // levelIndex 2.
            double tx = ix + 0.5/256.0 + 0.5, ty = iy - 0.5/256.0 + 0.5;
            FileNames.LatLon a = FileNames.tileToLatLon(tx, ty, 10);
            FileNames.LatLon b = FileNames.tileToLatLon(tx + 1.0/256.0, ty + 1.0/256.0, 10);
            FileNames.DoubleTriple ea = astroCalc.geodeticToEnuCurved(a.lat, a.lon, 0.0);
            Point4 va = new Point4(ea.first, ea.second, ea.third, 0);
            FileNames.DoubleTriple eb = astroCalc.geodeticToEnuCurved(b.lat, b.lon, 0.0);
            Point4 vb = new Point4(eb.first, eb.second, eb.third, 0);
            ProjectedVertex pa = sphereRenderer.projectVertex(va);
            ProjectedVertex pb = sphereRenderer.projectVertex(vb);
            double screenPx = Math.hypot(pa.x - pb.x, pa.y - pb.y);
            if (screenPx < 1.5) {
                blockSize = levelSteps[levelSteps.length - 1];
                levelIndex = levelSteps.length - 1;
                for (int k = 0; k < levelSteps.length; ++k) {
                    if (levelSteps[k] * screenPx >= 1.5) { blockSize = levelSteps[k]; levelIndex = k; break; }
                }
            }
        }

        // When zoomed the stride stays 1, so the first four blocks of a render are always meshed
        // at full detail.
        int step = blockSize, n = 0;

        if (step == 1) {
            // Rows start at iy − 0.5/256, half a sample above the tile, so grid row 0 is the last
            // row of the tile at y − 1 and column 256 the first column of the east tile, matching
            // the layout fillBlockBorders builds.
            double sy = iy - 0.5/256.0;
            int si = 0;
            for (int sr = 0; sr < 257; ++sr, sy += 1.0/256.0) {
                double sx = ix + 0.5/256.0;
                for (int sc = 0; sc < 257; ++sc, sx += 1.0/256.0, ++si) {
                    FileNames.LatLon ll = FileNames.tileToLatLon(sx, sy, 10);
                    // Heights are in centimetres; −999900 or below marks no data, which is meshed
                    // at 0 m while value keeps the raw code.
                    double e = (elev[si] <= -999900) ? 0.0 : (elev[si] / 100.0);
                    FileNames.DoubleTriple cart = astroCalc.geodeticToEnuCurved(ll.lat, ll.lon, e);
                    pts.get(n).x = cart.first;
                    pts.get(n).y = cart.second;
                    pts.get(n).z = cart.third;
                    pts.get(n).value = elev[si];
                    ++n;
                }
            }
            // Full detail always yields 66049 vertices, one per grid sample.
            return 257 * 257;
        }

        // Reduced-resolution mesh
        int hits = 0;
        double stepX = 0;
        // Each reduced vertex stands for the stride × stride block of samples starting at its
        // position; q = 256 / stride vertices per row are written, then one east-border vertex, so
        // rows hold q + 1 vertices like the template.
        for (int row = 0; row < 256 / step; ++row) {
            int si = blockSize * row * 257;
            for (int col = 0; col < 256 / step; ++col) {
                // maxElev starts at 0, so a block with every sample below 0 m is meshed at 0 m.
                double maxElev = 0;
                hits = 0;
                int dataCount = 0;
                for (int sr = 0; sr < blockSize; ++sr) {
                    for (int sc = 0; sc < blockSize; ++sc) {
                        int idx = si + sr * 257 + sc;
                        double v;
                        if (elev[idx] <= -999900) {
                            ++hits;
                            v = 0.0;
                        } else {
                            v = elev[idx] / 100.0;
                        }
                        // stepX keeps the block's first sample, which replaces the maximum on the
                        // first row and column of vertices.
                        if (sr == 0 && sc == 0) stepX = v;
                        if (v > maxElev) maxElev = v;
                        ++dataCount;
                    }
                }
                if (row == 0 || col == 0)
                    maxElev = stepX;
                double sx = ix + 0.5/256.0 + (1.0 * col * blockSize) / 256;
                double sy = iy - 0.5/256.0 + (1.0 * row * blockSize) / 256;
                FileNames.LatLon ll = FileNames.tileToLatLon(sx, sy, 10);
                FileNames.DoubleTriple cart = astroCalc.geodeticToEnuCurved(ll.lat, ll.lon, maxElev);
                pts.get(n).x = cart.first;
                pts.get(n).y = cart.second;
                pts.get(n).z = cart.third;
                // A vertex is flagged as no data when at least half its samples lack data: with
                // stride 4, at least 8 of the 16.
                if (hits >= blockSize * blockSize / 2)
                    pts.get(n).value = -999900;
                else
                    pts.get(n).value = (int)(maxElev * 100.0);
                ++n;
                si += blockSize;
            }
            // The row's east-border vertex takes sample column 256 of sample row row × stride with
            // its raw value; e.g. stride 4 and row 2 read index 8 × 257 + 256 = 2312.
            double refElev = elev[row * blockSize * 257 + 257 - 1];
            refElev = (refElev <= -999900) ? 0.0 : refElev / 100.0;
            double sx = ix + 0.5/256.0 + 1.0;
            double sy = iy - 0.5/256.0 + (1.0 * row * blockSize) / 256;
            FileNames.LatLon ll = FileNames.tileToLatLon(sx, sy, 10);
            FileNames.DoubleTriple cart = astroCalc.geodeticToEnuCurved(ll.lat, ll.lon, refElev);
            pts.get(n).x = cart.first;
            pts.get(n).y = cart.second;
            pts.get(n).z = cart.third;
            pts.get(n).value = elev[row * blockSize * 257 + 257 - 1];
            ++n;
        }
        // Last grid row
        int si = 256 * 257;
        // Grid row 256 supplies the last row of vertices; si moves by one stride per vertex along
        // it.
        for (int col = 0; col < 256 / blockSize; ++col) {
            double refElev = elev[si];
            refElev = (refElev <= -999900) ? 0 : (refElev / 100.0);
            double sx = ix + 0.5/256.0 + (1.0 * col * blockSize) / 256;
            double sy = iy - 0.5/256.0 + 1.0;
            FileNames.LatLon ll = FileNames.tileToLatLon(sx, sy, 10);
            FileNames.DoubleTriple cart = astroCalc.geodeticToEnuCurved(ll.lat, ll.lon, refElev);
            pts.get(n).x = cart.first;
            pts.get(n).y = cart.second;
            pts.get(n).z = cart.third;
            pts.get(n).value = elev[si];
            ++n;
            si += blockSize;
        }
        // Last corner
        double refElev = elev[elev.length - 1];
        refElev = (refElev <= -999900) ? 0 : (refElev / 100.0);
        double sx = ix + 0.5/256.0 + 1.0;
        double sy = iy - 0.5/256.0 + 1.0;
        FileNames.LatLon ll = FileNames.tileToLatLon(sx, sy, 10);
        FileNames.DoubleTriple cart = astroCalc.geodeticToEnuCurved(ll.lat, ll.lon, refElev);
        pts.get(n).x = cart.first;
        pts.get(n).y = cart.second;
        pts.get(n).z = cart.third;
        pts.get(n).value = elev[elev.length - 1];
        return n + 1;
    }

    /**
     * Reads the astro switches and trail times written by savePreferences, defaulting the trail to
     * 43200 s either side in 3600 s steps.
     */
    void loadPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        astroEnabled = pref.getBoolean("PanoramaManager.astro", true);
        astroTrail = pref.getBoolean("PanoramaManager.astrotrail", false);
        trailDuration = pref.getFloat("PanoramaManager.astrotrailduration", 43200.0F);
        trailGap = pref.getFloat("PanoramaManager.astrotrailgap", 3600.0F);
    }

    /**
     * Starts a partial-view panorama: three times the display's short side wide, the long side
     * times the exaggeration, capped at 2, high, with stepDegrees of horizontal view at the given
     * heading. Example: a 1080 × 2340 display with exaggeration 1.5 gives 3240 × 3510.
     */
    void startPanoramaFromActivity(Activity activityContext, String name, double latDeg, double lonDeg,
                           double groundAlt, double obsHeight, double distanceM, double exagg,
                           double initialHeadingDeg, boolean fromMap) {
        sourceMode = 0;
        phase = 1;
        previewMode = true;
        cancelled = false;
        double deltaRad = stepDegrees;
        Display display = activityContext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        app.panoramaStore.clearLandmarks();
        if (size.x > size.y) {
            panoWidth = (float)(size.y * 3.0);
            panoHeight = size.x;
        } else {
            panoWidth = (float)(size.x * 3.0);
            panoHeight = size.y;
        }
        panoHeight *= exagg >= 2.0 ? 2.0F : (float) exagg;
        scaledWidth = (float)(panoWidth * memoryScale);
        scaledHeight = (float)(panoHeight * memoryScale);
        // The callback may run later, after the ground-height lookup, so everything that needs the
        // new viewSettings happens inside it: header text, clearing the old bitmap, tile
        // collection and tile requests.
        updateViewSettings(name, latDeg, lonDeg, groundAlt, obsHeight, distanceM, exagg, deltaRad, initialHeadingDeg, fromMap, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                buildInfoLines();
                if (clearPanoramaBitmap()) {
                    prepareRender();
                    renderState = 1;
                    // preloadTiles posts the value from progressListener.getState once every
                    // request is issued.
                    preloadTiles(progressListener.getState());
                    // A cancel that arrived while tiles were being requested drops the bitmap and
                    // returns renderState to 0.
                    if (cancelled) {
                        releaseBitmap();
                        renderState = 0;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Shows a stored panorama without rendering: bitmap, markers and panorama size come from
     * app.panoramaStore, and the astro settings from the stored entry. Returns false for an index
     * out of range, and also when no bitmap loads, in which case sourceMode goes back to 0.
     */
    boolean loadSavedPanorama(int index) {
        phase = 0;
        previewMode = true;
        if (index < 0 || index >= app.panoramaStore.entries.size()) {
            return false;
        }
        sourceMode = 1;
        // One-element arrays act as out parameters for the stored panorama width and height.
        double[] b1 = {0.0};
        double[] b2 = {0.0};
        panoramaBitmap = app.panoramaStore.loadPanorama(index, markers, b1, b2);
        panoWidth = (float)b1[0];
        panoHeight = (float)b2[0];
        if (panoramaBitmap == null) {
            sourceMode = 0;
            return false;
        }
        viewSettings = new PanoramaData(app.panoramaStore.entries.get(index));
        astroEnabled = viewSettings.astro;
        astroTrail = viewSettings.trail;
        trailDuration = viewSettings.trailDuration;
        trailGap = viewSettings.trailGap;
        // With astro off the time is reset to now, otherwise to the stored astroTime, and sun,
        // moon and trails are recomputed for it.
        if (!astroEnabled)
            observationTime = new Date();
        else
            observationTime = new Date(viewSettings.astroTime);
        updateAstroTimes();
        buildInfoLines();
        // The scaled size is the stored bitmap's own size, so stored marker positions convert to
        // panorama pixels exactly as after a live render.
        scaledWidth = panoramaBitmap.getWidth();
        scaledHeight = panoramaBitmap.getHeight();
        ready = false;
        renderState = 3;
        selectedIndex = index;
        return true;
    }

    /**
     * Starts a full-circle panorama at heading 0, four times the display's short side wide and the
     * long side high, in phase 0 so every tile in range is kept. Example: 1080 × 2340 gives 4320 ×
     * 2340, and updateViewSettings derives 195° of vertical view at exaggeration 1, capped to 180.
     */
    void startScaledPanorama(Activity activityContext, String name, double latDeg, double lonDeg,
                             double groundAlt, double obsHeight, double distanceM, double exagg,
                             boolean fromMap) {
        sourceMode = 0;
        phase = 0;
        previewMode = false;
        cancelled = false;
        selectedIndex = -1;
        app.panoramaStore.clearLandmarks();
        Display display = activityContext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        panoWidth = size.x;
        panoHeight = size.y;
        if (size.x > size.y) {
            panoWidth = (float)(size.y * 4.0);
            panoHeight = size.x;
        } else {
            panoWidth = (float)(size.x * 4.0);
            panoHeight = size.y;
        }
        scaledWidth = (float)(panoWidth * memoryScale);
        scaledHeight = (float)(panoHeight * memoryScale);
        updateViewSettings(name, latDeg, lonDeg, groundAlt, obsHeight, distanceM, exagg, 360.0, 0.0, fromMap, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                buildInfoLines();
                if (clearPanoramaBitmap()) {
                    prepareRender();
                    renderState = 1;
                    preloadTiles(progressListener.getState());
                    if (cancelled) {
                        releaseBitmap();
                        renderState = 0;
                    }
                }
                return true;
            }
        });
    }

    // --------------------------- UI interaction ---------------------------

    int findMarkerNear(float vx, int excludeKey) {
        for (int i = 0; i < markers.size(); ++i) {
            if (markers.get(i).visible
                    && markers.get(i).style.x * panoWidth / scaledWidth >= vx - 2.0F
                    && markers.get(i).style.x * panoWidth / scaledWidth <= vx + 2.0F
                    && i != excludeKey)
                return i;
        }
        for (int i = 0; i < markers.size(); ++i) {
            if (!markers.get(i).visible
                    && markers.get(i).style.x * panoWidth / scaledWidth >= vx - 2.0F
                    && markers.get(i).style.x * panoWidth / scaledWidth <= vx + 2.0F
                    && i != excludeKey)
                return i;
        }
        return -1;
    }

    /**
     * A point inside the selected label's frame, vis grown by 5 px on every side, returns
     * excludeKey before any other marker is checked; otherwise the first visible marker whose
     * stored label bounds contain the point is returned, or -1.
     */
    int findMarkerAt(float vx, float vy, int excludeKey) {
        if (excludeKey != -1) {
            RectF selectedRect = new RectF(vis);
            selectedRect.inset(-5.0F, -5.0F);
            if (selectedRect.contains(vx, vy))
                return excludeKey;
        }
        for (int i = 0; i < markers.size(); ++i) {
            if (markers.get(i).visible
                    && new RectF(markers.get(i).bounds).contains(vx, vy))
                return i;
        }
        return -1;
    }

    /**
     * Brings back what saveState captured. The settings and markers are copied again so later
     * edits leave the snapshot intact, while the bitmap is the same object; phase is reset to 0.
     */
    void restoreState() {
        panoWidth = savedViewWidth;
        panoHeight = savedViewHeight;
        scaledWidth = savedScaledWidth;
        scaledHeight = savedScaledHeight;
        panoramaBitmap = savedBitmap;
        viewSettings = new PanoramaData(savedSettings);
        markers.clear();
        for (int i = 0; i < savedMarkers.size(); ++i) {
            markers.add(new ViewSnapshot(savedMarkers.get(i)));
        }
        sourceMode = savedMode;
        app.panoramaStore.landmarks = new ArrayList<>(savedPoints);
        phase = 0;
    }

    void clearPoints() {
        sphereRenderer.reset();
        blocksToRender.clear();
        candidateBlocks.clear();
    }

    /**
     * Collects the tiles for viewSettings, sets the projector's viewport and camera, and rebuilds
     * the vertex buffers and triangle templates. Returns false, before the camera is set and
     * buffers rebuilt, when sphereRenderer cannot allocate its buffers.
     */
    boolean prepareRender() {
        markers.clear();
        // 日本領内か判定
        validLocation = true;
        if (!FileNames.isInJapan(viewSettings.position.x, viewSettings.position.y)) {
            validLocation = false;
            app.nameDatabase.setEnabled(true);
        }
        // collectGridPoints fills candidateBlocks with the tiles to draw; the copy into
        // blocksToRender is taken before addNeighborPoints extends candidateBlocks.
        collectGridPoints(viewSettings.position.x, viewSettings.position.y, viewSettings.distance);
        blocksToRender.clear();
        for (int i = 0; i < candidateBlocks.size(); i++) {
            blocksToRender.add(new PanoramaBlock(candidateBlocks.get(i).first, candidateBlocks.get(i).second));
        }
        addNeighborPoints();
        sphereRenderer.setViewport(new RectF(0.0F, 0.0F, scaledWidth, scaledHeight), viewSettings.distance, phase);
        if (!sphereRenderer.allocBuffers()) {
            return false;
        }
        astroCalc.setReference(viewSettings.position.x, viewSettings.position.y, viewSettings.position.z);
        // 90 − heading folded to at most 180: heading 0 gives 90, heading 270 gives −180, heading
        // −100 gives 190 and then −170.
        double yaw = 90.0 - viewSettings.heading;
        if (yaw > 180.0) {
            yaw -= 360.0;
        }
        double pitch = -viewSettings.pitch;
        Vector3 lookFrom = new Vector3(0, 0, 0);
        Vector3 lookTo = lookFrom;
        Vector3 camera = lookTo;
        camera.x = Math.cos(-pitch * Math.PI / 180) * Math.cos(yaw * Math.PI / 180);
        camera.y = Math.sin(-pitch * Math.PI / 180);
        camera.z = -Math.cos(-pitch * Math.PI / 180) * Math.sin(yaw * Math.PI / 180);
        sphereRenderer.lookAt(lookFrom, viewSettings.roll, viewSettings.horizontalFov, viewSettings.zoom, viewSettings.distance, viewSettings.selectable, viewSettings.verticalFov, -pitch + viewSettings.verticalFov / 2.0, yaw + viewSettings.horizontalFov / 2.0);
        vertices.clear();
        projectedVertices.clear();
        // 66049 entries, one per sample of the full grid, the most buildBlockMesh writes for any
        // tile.
        for (int i = 0; i < 66049; i++) {
            vertices.add(new Point4(0,0,0, 0));
            projectedVertices.add(new ProjectedVertex(0,0,0, 0, 0));
        }
        triangleLevels.clear();
        // Template j has q = 256 / levelSteps[j] cells per side over q + 1 vertices per row. Each
        // cell gives two triangles sharing the diagonal from (row i + 1, column k) to (row i,
        // column k + 1); e.g. q = 4 makes (5, 0, 1) and (5, 1, 6) first. Level 0 holds 131072
        // triangles and level 6 holds 32.
        for(int j = 0; j < 7; j++) {
            ArrayList<Triangle> t = new ArrayList<Triangle>();
            t.clear();
            int q = 256 / levelSteps[j];
            for (int i = 0; i < q; ++i) {
                for (int k = 0; k < q; ++k) {
                    t.add(new Triangle((i + 1) * (q + 1) + k, i * (q + 1) + k, i * (q + 1) + k + 1, 0, 0, 0, 0));
                    t.add(new Triangle((i + 1) * (q + 1) + k, i * (q + 1) + k + 1, (i + 1) * (q + 1) + k + 1, 0, 0, 0, 0));
                }
            }
            triangleLevels.add(t);
        }
        return true;
    }

    /**
     * Snapshots the view for restoreState: settings and markers are copied, while the bitmap and
     * the landmark entries are shared with the current view.
     */
    void saveState() {
        savedViewWidth = panoWidth;
        savedViewHeight = panoHeight;
        savedScaledWidth = scaledWidth;
        savedScaledHeight = scaledHeight;
        savedBitmap = panoramaBitmap;
        savedSettings = new PanoramaData(viewSettings);
        savedMarkers.clear();
        for (int i = 0; i < markers.size(); ++i) {
            savedMarkers.add(new ViewSnapshot(markers.get(i)));
        }
        savedMode = sourceMode;
        savedPoints = new ArrayList<>(app.panoramaStore.landmarks);
    }

    /**
     * Drops this object's reference to the bitmap; recycle is not called.
     */
    void releaseBitmap() {
        if (panoramaBitmap != null) {
            panoramaBitmap = null;
        }
    }

    /**
     * Renders every block into sphereRenderer's RGBA buffer on the calling thread. Per block it
     * merges the tile with three neighbours, meshes and draws it, and projects the tile's places
     * and waypoints into pendingMarkers. Intermediate bitmaps go out before the first block in
     * phase 1 and after block counts 4, 16, 36, 64 and so on. Cancelling stops at the next block
     * boundary, and the final bitmap is still built from what was drawn.
     */
    void renderPanorama() {
        // Allocate color buffer for the render
        sphereRenderer.colorBuffer = allocateRgbaBuffer((int)scaledWidth, (int)scaledHeight);
        // The background has to be in the buffer before any block is drawn into it.
        fillRgbaPixels();
        sphereRenderer.syncNative();
        pendingMarkers.clear();
        markers.clear();
        // Sun and moon positions are recomputed for observationTime before drawing starts.
        updateAstroTimes();
        // The waypoint grid index is rebuilt only when waypoints are wanted; the block loop looks
        // it up by tile key.
        if (viewSettings.waypoint) {
            app.waypointStore.buildGridIndex();
        }
        Log.d("debug", "RENDER R Start");
        for (int i = 0; i < blocksToRender.size(); i++) {
            Point4 target;
            long key;
            if (cancelled) {
                break;
            }
            boolean loop = false;

            // Partial preview refresh
            if (i == 0 && phase == 1) {
                // At i == 0 no block has been drawn in this pass yet, so this first preview shows
                // the background only.
                sphereRenderer.shadeBuffer();
                panoramaBitmap = createBitmapFromBytes(sphereRenderer.colorBuffer, (int)scaledWidth, (int)scaledHeight);
                final ArrayList<ViewSnapshot> previewMarkers = new ArrayList<ViewSnapshot>(pendingMarkers);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Markers are swapped through the main looper, so the list read by drawing
                        // and hit-testing is replaced on the main thread. The copy takes
                        // pendingMarkers as it stands when the runnable is posted, since this thread
                        // keeps adding to it.
                        markers.clear();
                        markers = previewMarkers;
                        removeHiddenMarkers();
                    }
                });
                if (completionListener != null) {
                    completionListener.onDone();
                }
                if (progressListener != null) {
                    // The argument is true only when previewMode is false and i ≤ 3; this branch
                    // needs phase 1, which only startPanoramaFromActivity sets, together with
                    // previewMode true, so it passes false here.
                    progressListener.setMuted(!previewMode && i <= 3);
                }
            }
            final int progressIndex = i;
            // Posts sqrt((i + 1) / 4) to setVolume: 0.5 for the first block, 1 at the fourth and 2
            // at the sixteenth, growing further with more blocks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (progressListener != null) {
                        progressListener.setVolume((float) Math.sqrt((progressIndex + 1) / 4.0));
                    }
                }
            });
            int tileX = blocksToRender.get(i).first;
            int tileY = blocksToRender.get(i).second;
            Log.d("debug", "RENDER R X:Y" + String.format(Locale.US, "%d, %d", tileX, tileY));
            // The block's tile plus its east, y − 1 and diagonal neighbours; any may be null, and
            // fillBlockBorders turns a null tile into no-data samples.
            int[] tileData = app.demMap.getTileData(tileX, tileY, 10);
            int[][] neighborData = new int[3][];
            neighborData[0] = app.demMap.getTileData(tileX + 1, tileY, 10);
            neighborData[1] = app.demMap.getTileData(tileX + 1, tileY - 1, 10);
            neighborData[2] = app.demMap.getTileData(tileX, tileY - 1, 10);
            Log.d("debug", "RENDER R Block");
            // 257 × 257 grid: row 0 and column 256 come from neighbours, rows 1 to 256 and columns
            // 0 to 255 from this tile.
            int[] elevationPoints = new int[66049];
            Arrays.fill(elevationPoints, 0);
            int[] eastData = neighborData[0];
            int[] cornerData = neighborData[1];
            int[] southData = neighborData[2];
            fillBlockBorders(elevationPoints, tileData, eastData, cornerData, southData);
            Log.d("debug", "RENDER R Combine");
            // i <= 3 forces full detail for the first four blocks.
            int gCount = buildBlockMesh(blocksToRender.get(i), vertices, elevationPoints, i <= 3);
            Log.d("debug", "RENDER R GCount " + String.valueOf(gCount));
            int visibleCount = 0;
            // activeTriangles is refilled to the template's length because splitOccludedTriangles
            // writes it by index. The kept entries it writes are the template's own Triangle
            // objects, so flags set on them below reach the template as well. visibleCount becomes
            // 1 only when at least one triangle was split, and then the split list is drawn.
            if (i <= 3) {
                activeTriangles.clear();
                for(int j = 0; j < triangleLevels.get(levelIndex).size(); j++) {
                    activeTriangles.add(new Triangle(triangleLevels.get(levelIndex).get(j).v0, triangleLevels.get(levelIndex).get(j).v1, triangleLevels.get(levelIndex).get(j).v2, triangleLevels.get(levelIndex).get(j).occluded, triangleLevels.get(levelIndex).get(j).side0, triangleLevels.get(levelIndex).get(j).side1, triangleLevels.get(levelIndex).get(j).side2));
                }
                loop = splitOccludedTriangles(vertices, triangleLevels.get(levelIndex), activeTriangles);
                if (loop) {
                    visibleCount = 1;
                }
            }
            Log.d("debug", "RENDER R Load " + String.valueOf(activeTriangles.size()) + " " + String.valueOf(triangleLevels.get(levelIndex).size()));
            Log.d("debug", "RENDER R Execute Start");
            if (visibleCount != 0) {
                markVisibleTriangles(vertices, activeTriangles);
                loop = sphereRenderer.renderTriangles(projectedVertices, vertices, activeTriangles, gCount, i == 0);
            } else {
                markVisibleTriangles(vertices, triangleLevels.get(levelIndex));
                loop = sphereRenderer.renderTriangles(projectedVertices, vertices, triangleLevels.get(levelIndex), gCount, i == 0);
            }
            // Markers are gathered only for blocks whose renderTriangles call returned true.
            if (loop) {
                target = new Point4(0,0,0, 0);
                // Places and waypoints are indexed by the same packed tile key, so each block
                // looks up only the points of its own tile.
                key = app.nameDatabase.packKey(blocksToRender.get(i).first, blocksToRender.get(i).second);
                if (app.nameDatabase.placeIndex.get(key) != null) {
                    int count = app.nameDatabase.placeIndex.get(key).indices.size();

                    for(int j = 0; j < count; j++) {
                        int markIndex = app.nameDatabase.placeIndex.get(key).indices.get(j);

                        if (markIndex >= 0 && markIndex < app.nameDatabase.places.size()) {
                            // Entries of category 111 never become markers.
                            if (app.nameDatabase.places.get(markIndex).category == 111) {
                                continue;
                            }
                            double markAlt = app.nameDatabase.places.get(markIndex).altitude;
                            FileNames.DoubleTriple markPos = astroCalc.geodeticToEnuCurved(
                                    app.nameDatabase.places
                                            .get(markIndex).latitude, app.nameDatabase.places
                                            .get(markIndex).longitude, markAlt);

                            target.x = markPos.first;
                            target.y = markPos.second;
                            target.z = markPos.third;
                            target.value = 0;

                            ProjectedVertex screenTargetMark = sphereRenderer.projectVertex(target);

                            // A marker needs its projected pixel inside the render bitmap and a
                            // depth from 500 up to sphereRenderer.maxDepth. Terrain in front of it
                            // is tested separately, by removeHiddenMarkers, when a marker list is
                            // installed.
                            if ((int) screenTargetMark.x >= 0
                                    && (int) screenTargetMark.x < (int) scaledWidth
                                    && (int) screenTargetMark.y >= 0
                                    && (int) screenTargetMark.y < (int) scaledHeight
                                    && screenTargetMark.depth >= 500
                                    && screenTargetMark.depth <= sphereRenderer.maxDepth) {
                                // The last argument 0 marks a place; the waypoint branch passes 1.
                                pendingMarkers.add(new ViewSnapshot(markIndex, screenTargetMark, false,
                                        new RectF(0, 0, 0, 0), 0));
                            }
                        }
                    }
                }
                if (viewSettings.waypoint && app.waypointStore.gridIndex.get(key) != null) {
                    int count = app.waypointStore.gridIndex.get(key).values.size();
                    for(int j = 0; j < count; j++) {
                        int wpIndex = app.waypointStore.gridIndex.get(key).values.get(j);

                        if (wpIndex >= 0 && wpIndex < app.waypointStore.waypoints.size()) {
                            double wpAlt = app.waypointStore.waypoints.get(wpIndex).altitude;
                            FileNames.DoubleTriple wpPos = astroCalc.geodeticToEnuCurved(
                                    app.waypointStore.waypoints.get(wpIndex).latitude, app.waypointStore.waypoints.get(wpIndex).longitude, wpAlt);

                            target.x = wpPos.first;
                            target.y = wpPos.second;
                            target.z = wpPos.third;
                            target.value = 0;

                            ProjectedVertex screenTargetWp = sphereRenderer.projectVertex(target);

                            if ((int) screenTargetWp.x >= 0
                                    && (int) screenTargetWp.x < (int) scaledWidth
                                    && (int) screenTargetWp.y >= 0
                                    && (int) screenTargetWp.y < (int) scaledHeight
                                    && screenTargetWp.depth >= 500
                                    && screenTargetWp.depth <= sphereRenderer.maxDepth) {
                                pendingMarkers.add(new ViewSnapshot(wpIndex, screenTargetWp, false,
                                        new RectF(0, 0, 0, 0), 1));
                            }
                        }
                    }
                }
            }
            Log.d("debug", "RENDER R Execute Stop");
            if (cancelled) {
                break;
            }
            // k walks the even squares 4, 16, 36, 64 …; a refresh happens when i is one less than
            // one of them, and the search stops once k exceeds the block count. Example: with 30
            // blocks, refreshes follow blocks 4 and 16, and the final bitmap covers the rest.
            int k = 4;
            int j = 2;
            while (true) {
                if (i == k - 1) {
                    // Preview refresh after each square of blocks
                    sphereRenderer.shadeBuffer();
                    panoramaBitmap = createBitmapFromBytes(sphereRenderer.colorBuffer, (int)scaledWidth, (int)scaledHeight);
                    final ArrayList<ViewSnapshot> squareMarkers = new ArrayList<ViewSnapshot>(pendingMarkers);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            markers.clear();
                            markers = squareMarkers;
                            removeHiddenMarkers();
                        }
                    });
                    if (progressListener != null) {
                        progressListener.setMuted(!previewMode && i <= 3);
                    }
                    if (completionListener != null) {
                        completionListener.onDone();
                    }
                    break;
                }
                j += 2;
                k = j * j;
                if (k > blocksToRender.size()) {
                    break;
                }
            }
        }
        // The final shade and bitmap copy also run after a cancel, so the bitmap holds the blocks
        // drawn so far; the color buffer reference is dropped afterwards.
        sphereRenderer.shadeBuffer();
        panoramaBitmap = createBitmapFromBytes(sphereRenderer.colorBuffer, (int)scaledWidth, (int)scaledHeight);
        sphereRenderer.setup();
        sphereRenderer.colorBuffer = null;
        if (completionListener != null) {
            completionListener.onDone();
        }
        if (progressListener != null) {
            // The closing setMuted(false) undoes any muting set by the refreshes.
            progressListener.setMuted(false);
        }
        Log.d("debug", "RENDER R Sketch");
    }

    /**
     * Writes the astro switches and trail times under the keys loadPreferences reads; apply stores
     * them asynchronously.
     */
    void savePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PanoramaManager.astro", astroEnabled);
        editor.putBoolean("PanoramaManager.astrotrail", astroTrail);
        editor.putFloat("PanoramaManager.astrotrailduration", (float)trailDuration);
        editor.putFloat("PanoramaManager.astrotrailgap", (float)trailGap);
        editor.apply();
    }

    /**
     * Rebuilds the header text. First comes the name, or a coordinate line in
     * app.settings.renderMode 0 to 4 when no name is set; other format values add no line.
     * Then ground elevation, height above ground, draw distance in km and exaggeration follow.
     */
    void buildInfoLines() {
        infoLines.clear();
        if (viewSettings.name.equals("")) {
            int coordinateFormat = app.settings.renderMode;
            if (coordinateFormat == 0) {
                FileNames.DmsSeconds lat = FileNames.toDms(viewSettings.position.x);
                FileNames.DmsSeconds lon = FileNames.toDms(viewSettings.position.y);

                // Minutes and seconds are zero-padded to two digits; the longitude line
                // concatenates its degrees unformatted.
                infoLines.add("緯　　度\t" + String.format(Locale.US, "%d", lat.degrees) + "°"
                    +
                    String.format(Locale.US, "%02d", lat.minutes) + "'"
                    +
                    String.format(Locale.US, "%02d", lat.seconds) + "\"");
                infoLines.add("経　　度\t" + lon.degrees + "°"
                    +
                    String.format(Locale.US, "%02d", lon.minutes) + "'"
                    +
                    String.format(Locale.US, "%02d", lon.seconds) + "\"");
            } else if (coordinateFormat == 1) {
                FileNames.DecimalCoord lat = FileNames.toDegreeDecimal(viewSettings.position.x);
                FileNames.DecimalCoord lon = FileNames.toDegreeDecimal(viewSettings.position.y);

                // Decimal minutes print with four decimals in a seven-character field, so 5.5
                // minutes appears as " 5.5000".
                infoLines.add("緯　　度\t" + String.format(Locale.US, "%d", lat.degrees) + "°"
                    +
                    String.format(Locale.US, "%7.4f", lat.minutes) + "'");
                infoLines.add("経　　度\t" + String.format(Locale.US, "%d", lon.degrees) + "°"
                    +
                    String.format(Locale.US, "%7.4f", lon.minutes) + "'");
            } else if (coordinateFormat == 2) {

                // Decimal degrees → format with 6 decimal places
                infoLines.add("緯　　度\t" + String.format(Locale.US, "%.6f", viewSettings.position.x));
                infoLines.add("経　　度\t" + String.format(Locale.US, "%.6f", viewSettings.position.y));
            } else if (coordinateFormat == 3) {
                gridRef.selectZone(viewSettings.position.x, viewSettings.position.y);
                FileNames.LatLon pos = gridRef.toGrid(viewSettings.position.x, viewSettings.position.y);
                double coordX = pos.lat;
                double coordY = pos.lon;
                // A negative coordX gets 1E07 added so it prints as a positive value; coordY is
                // printed first with six digits, then coordX with seven.
                if (coordX < 0) {
                    coordX += 1E07;
                }
                infoLines.add(gridRef.zoneName
                        + " "
                        + String.format(Locale.US, "%06.0f", coordY)
                        + " "
                        + String.format(Locale.US, "%07.0f", coordX));
            } else if (coordinateFormat == 4) {
                gridRef.selectZone(viewSettings.position.x, viewSettings.position.y);
                FileNames.LatLon pos = gridRef.toGrid(viewSettings.position.x, viewSettings.position.y);
                gridRef.computeSquare(pos.lat, pos.lon);
                infoLines.add(gridRef.zoneName
                        + gridRef.squareLetters
                        + String.format(Locale.US, "%05d", gridRef.squareEasting)
                        + String.format(Locale.US, "%05d", gridRef.squareNorthing));
            }
        } else {
            infoLines.add(viewSettings.name);
        }
        // The elevation line is the viewpoint height minus the ground field, the next line is the
        // ground field itself, and the distance line converts viewSettings.distance from metres to
        // km first.
        infoLines.add("標　　高"
                + "\t"
                + String.format(Locale.US, "%.0f", units.convertAltitude(viewSettings.position.z - viewSettings.ground, 1))
                + units.altitudeUnit("m")
        );
        infoLines.add("対地高度"
                + "\t"
                + String.format(Locale.US, "%.0f", units.convertAltitude(viewSettings.ground, 1))
                + units.altitudeUnit("m")
        );
        infoLines.add("描画距離"
                + "\t"
                + String.format(Locale.US, "%.0f", units.convertDistance(viewSettings.distance / 1000.0, 0))
                + units.distanceUnit("km")
        );
        infoLines.add("標高強調"
                + "\t"
                + String.format(Locale.US, "%.1f", viewSettings.magnitude)
                + "倍"
        );
    }

    void setProgressListener(OverlayControl listener) {
        progressListener = listener;
    }

    /**
     * Builds a fresh viewSettings for the point and runs startRender once it exists; panoWidth and
     * panoHeight must already be set. Vertical view is fovDeg × panoHeight / panoWidth / exagg,
     * capped at 180: 30° over a 3240 × 3510 panorama at exaggeration 1.5 gives 30 × 3510 / 3240 /
     * 1.5 ≈ 21.7°.
     */
    void updateViewSettings(final String name, final double latDeg, final double lonDeg, double groundAlt,
                            final double obsHeight, final double distanceM, final double exagg,
                            final double fovDeg, final double headingDeg, final boolean fromMap,
                            final ValueProvider<Boolean> startRender) {
        double delta = fovDeg / panoWidth * panoHeight / exagg;
        if (delta > 180.0) {
            delta = 180.0;
        }
        // A groundAlt of −9999 or below means unknown: the ground height is looked up first, and
        // the settings and startRender wait for its callback. Otherwise both complete before this
        // method returns. Either way the viewpoint height is the ground height plus obsHeight.
        if (groundAlt <= -9999.0) {
            final double verticalFov = delta;
            requestGroundElevation(latDeg, lonDeg, new ResultCallback<Double>() {
                @Override
                public void onResult(Double elevationMeters) {
                    viewSettings = new PanoramaData(false, "", name, "", new FileNames.ValueTriple(latDeg, lonDeg, elevationMeters.doubleValue() + obsHeight + 0.0),
                            obsHeight, headingDeg, 0.0, 0.0, fovDeg, verticalFov, 1.0,
                            distanceM, false, new Date().getTime(), exagg, fromMap, astroEnabled, astroTrail,
                            trailDuration, trailGap, observationTime.getTime());
                    if (startRender != null) {
                        startRender.get();
                    }
                }
            });
        } else {
            viewSettings = new PanoramaData(false, "", name, "", new FileNames.ValueTriple(latDeg, lonDeg, groundAlt + obsHeight),
                    obsHeight, headingDeg, 0.0, 0.0, fovDeg, delta, 1.0,
                    distanceM, false, new Date().getTime(), exagg, fromMap, astroEnabled, astroTrail,
                    trailDuration, trailGap, observationTime.getTime());
            if (startRender != null) {
                startRender.get();
            }
        }
    }

    /**
     * Records which side of x = 0 each corner of triangle n lies on: 2 for negative x, 1 for
     * positive, and 0 on the plane or for a missing corner marked −1.
     */
    void computeSigns(ArrayList<Point4> vertices, ArrayList<Triangle> triangles, int n) {
        // 右か左か
        if (triangles.get(n).v0 != -1) {
            if (vertices.get(triangles.get(n).v0).x < 0) {
                triangles.get(n).side0 = 2;
            } else if (vertices.get(triangles.get(n).v0).x > 0) {
                triangles.get(n).side0 = 1;
            } else {
                triangles.get(n).side0 = 0;
            }
        } else {
            triangles.get(n).side0 = 0;
        }
        if (triangles.get(n).v1 != -1) {
            if (vertices.get(triangles.get(n).v1).x < 0) {
                triangles.get(n).side1 = 2;
            } else if (vertices.get(triangles.get(n).v1).x > 0) {
                triangles.get(n).side1 = 1;
            } else {
                triangles.get(n).side1 = 0;
            }
        } else {
            triangles.get(n).side1 = 0;
        }
        if (triangles.get(n).v2 != -1) {
            if (vertices.get(triangles.get(n).v2).x < 0) {
                triangles.get(n).side2 = 2;
            } else if (vertices.get(triangles.get(n).v2).x > 0) {
                triangles.get(n).side2 = 1;
            } else {
                triangles.get(n).side2 = 0;
            }
        } else {
            triangles.get(n).side2 = 0;
        }
    }

    void setCompletionListener(Task listener) {
        completionListener = listener;
    }

    /**
     * Produces the 35 groups of four points createOrbitPath walks: the previous and current points
     * of the outer half circle, then of the inner curve, rotated by tiltHeading and flipped to
     * screen y about (x, y). The inner curve is the opposite half circle with x scaled by
     * cos(orbitTilt), orbitTilt = −(180 − 12 × elev)°: elev 15 gives cos 1, a full disc; 7.5 gives
     * cos 0, a half disc; 0 or 30 gives cos −1, no width.
     */
    void fillArcPoints(ArrayList<PointF> arcPoints, double elev, double x, double y, double orbitRadiusPx, Vector3 observer, Vector3 ref) {
        new PointF();
        double tickStepDegrees = 180.0 / 36;
        // tiltHeading is the angle of ref minus observer in their x and y components;
        // createOrbitPath passes sun minus moon here. At angle 0 the outer half starts at the top
        // and swings through positive x.
        double tiltHeading = Math.atan2(ref.y - observer.y, ref.x - observer.x);
        int horizon = elev > 15.0 ? 1 : elev == 15.0 ? 0 : -1;
        arcPoints.clear();
        double prevOuterX = 0.0;
        double prevOuterY = 0.0;
        double prevInnerX = 0.0;
        double prevInnerY = 0.0;
        for (int i = 0; i < 36; i++) {
            double tickDeg = i * tickStepDegrees;
            // outer half circle
            double outerAngle = (90.0 - tickDeg) * Math.PI / 180.0;
            double outerX = Math.cos(outerAngle) * orbitRadiusPx;
            double outerY = Math.sin(outerAngle) * orbitRadiusPx;
            // inner half circle, squeezed by the phase
            double innerAngle = (tickDeg + 90.0) * Math.PI / 180.0;
            double innerRawX = Math.cos(innerAngle) * orbitRadiusPx;
            double innerY = Math.sin(innerAngle) * orbitRadiusPx;
            double orbitTilt = -((180.0 - elev * 180.0 / 15.0) * Math.PI / 180.0);
            double innerX = innerRawX * Math.cos(orbitTilt) - Math.sin(orbitTilt) * 0.0;
            Math.sin(orbitTilt);
            Math.cos(orbitTilt);
            double rotOuterX = Math.cos(tiltHeading) * outerX - Math.sin(tiltHeading) * outerY;
            double rotOuterY = outerX * Math.sin(tiltHeading) + outerY * Math.cos(tiltHeading);
            double rotInnerX = Math.cos(tiltHeading) * innerX - Math.sin(tiltHeading) * innerY;
            double rotInnerY = innerX * Math.sin(tiltHeading) + innerY * Math.cos(tiltHeading);
            // The first step only seeds the previous points, so 36 steps yield 35 groups and 140
            // points.
            if (i > 0) {
                PointF pa1 = new PointF();
                pa1.x = (float) (prevOuterX + x);
                pa1.y = (float) (y - prevOuterY);
                arcPoints.add(pa1);
                PointF pa2 = new PointF();
                pa2.x = (float) (rotOuterX + x);
                pa2.y = (float) (y - rotOuterY);
                arcPoints.add(pa2);
                PointF pa3 = new PointF();
                pa3.x = (float) (prevInnerX + x);
                pa3.y = (float) (y - prevInnerY);
                arcPoints.add(pa3);
                PointF pa4 = new PointF();
                pa4.x = (float) (rotInnerX + x);
                pa4.y = (float) (y - rotInnerY);
                arcPoints.add(pa4);
            }
            prevOuterX = rotOuterX;
            prevInnerY = rotInnerY;
            prevInnerX = rotInnerX;
            prevOuterY = rotOuterY;
        }
    }

    /**
     * Queues the render on the background thread, then queues MainThreadPostTask with readyTask;
     * the handler runs its posts one after another, so that task starts only after renderPanorama
     * returns.
     */
    void runRenderAsync(final ValueProvider<Boolean> readyTask) {
        renderState = 2;

        panoramaHandler.post(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms until the name database is inactive or its world data is
                // loaded; an interrupt is only printed and the wait continues.
                while (true) {
                    NameDatabase overlay = app.nameDatabase;
                    if (!overlay.active || overlay.worldLoaded) {
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                renderPanorama();
            }
        });
        panoramaHandler.post(new MainThreadPostTask(this, readyTask));
    }

    /**
     * Measures where label would sit with its origin at (screenX, topY) and reports success only
     * when that rectangle meets none of labelBoxes. The rectangle is returned either way so
     * callers can try another spot; adding it to labelBoxes is left to the caller.
     */
    FileNames.RectResult findFreeLabelRect(Paint paint,
                                String label, int screenX, int topY) {
        RectF bounds = textRenderer.measureBounds(label, new PointF(screenX, topY), paint);
        boolean overlap = false;

        for (int i = 0; i < labelBoxes.size(); ++i) {
            RectF r = new RectF(labelBoxes.get(i).bounds);
            if (RectF.intersects(r,bounds)) {
                overlap = true;
                break;
            }
        }

        return new FileNames.RectResult(!overlap, bounds);
    }

    /**
     * Clears each triangle's occluded flag, and stops there unless the view is the full 360° at
     * heading 0. In that case the flag is set to 1, with vertex sides recorded by computeSigns,
     * when an edge taken as v0–v1, v1–v2 or v2–v0 crosses x = 0 at z > 0. Reaching a missing
     * vertex (−1) ends the test for that triangle with the flag cleared.
     */
    void markVisibleTriangles(ArrayList<Point4> vtx, ArrayList<Triangle> triangles) {
        if (viewSettings.horizontalFov != 360.0 || viewSettings.heading != 0.0) {
            for(int i = 0; i < triangles.size(); ++i)
                triangles.get(i).occluded = 0;
            return;
        }
        for(int i = 0; i < triangles.size(); ++i) {
            triangles.get(i).occluded = 0;
            int e0a = triangles.get(i).v0;
            int e0b = triangles.get(i).v1;
            if (e0a == -1 || e0b == -1)
                continue;
            double x0 = vtx.get(e0a).x;
            double z0 = vtx.get(e0a).z;
            double x1 = vtx.get(e0b).x;
            double z1 = vtx.get(e0b).z;
            occluded: {
                // The edge crosses x = 0 and has an endpoint at z > 0. If the z values do not
                // change sign, both are at least 0 and the edge counts at once; otherwise z at x =
                // 0 is interpolated.
                if( (z0 > 0 || z1 > 0) && ((x0 < 0 && x1 >= 0) || (x1 < 0 && x0 >= 0)) ){
                    if( !((z0 >= 0 && z1 < 0) || (z0 < 0 && z1 >= 0)) )
                        break occluded;
                    // x=0における内挿
                    double zi = z0;
                    // Example: from (−2, 4) to (2, −2) the z change per x is 6 / −4 = −1.5, so zi
                    // = 4 − (−1.5 × −2) = 1 > 0 and the triangle is flagged.
                    if (x0 != x1){
                        zi = z0 - (z0 - z1) / (x0 - x1) * x0;
                    }
                    if( zi > 0 )
                        break occluded;
                }
                int e1a = triangles.get(i).v1;
                int e1b = triangles.get(i).v2;
                if (e1a == -1)
                    continue;
                double x2 = vtx.get(e1a).x;
                double z2 = vtx.get(e1a).z;
                if (e1b == -1)
                    continue;
                double x3 = vtx.get(e1b).x;
                double z3 = vtx.get(e1b).z;
                if( (z2 > 0 || z3 > 0) && ((x2 < 0 && x3 >= 0) || (x3 < 0 && x2 >= 0)) ){
                    if( !((z2 >= 0 && z3 < 0) || (z2 < 0 && z3 >= 0)) )
                        break occluded;
                    double zi = z2;
                    if (x2 != x3){
                        zi = z2 - (z2 - z3) / (x2 - x3) * x2;
                    }
                    if( zi > 0 )
                        break occluded;
                }
                int e2a = triangles.get(i).v2;
                int e2b = triangles.get(i).v0;
                if (e2a == -1)
                    continue;
                double x4 = vtx.get(e2a).x;
                double z4 = vtx.get(e2a).z;
                if (e2b == -1)
                    continue;
                double x5 = vtx.get(e2b).x;
                double z5 = vtx.get(e2b).z;
                // The last edge is written inverted: reaching the flag needs a crossing with
                // either no z sign change or an interpolated zi above 0.
                if( !((z4 > 0 || z5 > 0) && ((x4 < 0 && x5 >= 0) || (x5 < 0 && x4 >= 0))) )
                    continue;
                if( (z4 >= 0 && z5 < 0) || (z4 < 0 && z5 >= 0) ){
                    double zi = z4;
                    if (x4 != x5){
                        zi = z4 - (z4 - z5) / (x4 - x5) * x4;
                    }
                    if( !(zi > 0) )
                        continue;
                }
            }
            // Reached by a break or fall-through only when some edge crossed the half-line x = 0,
            // z > 0.
            triangles.get(i).occluded = 1;
            computeSigns(vtx, triangles, i);
        }
    }

    /**
     * Copies src into out by index, except that a triangle whose three edges all give a
     * non-positive cross product is replaced by three entries for its edges, each with v2 = −1.
     * out must start at least as long as src. It grows by two per split, ending with src.size() +
     * 2 × splits entries. Returns whether any triangle was split.
     */
    boolean splitOccludedTriangles(ArrayList<Point4> vtx, ArrayList<Triangle> src, ArrayList<Triangle> out) {
        int outIndex = 0;

        boolean isExtended = false;

        for(int i = 0; i < src.size(); ++i) {
            out.set(outIndex, src.get(i));
            ++outIndex;
            // cross is the x–z cross product of the edge v0→v1 with the vector from v0 to the mesh
            // origin; a positive value on any edge keeps the triangle without testing the rest.
            double pdx = vtx.get(src.get(i).v1).x - vtx.get(src.get(i).v0).x;
            double pdz = vtx.get(src.get(i).v1).z - vtx.get(src.get(i).v0).z;
            double cross = (0.0 - vtx.get(src.get(i).v0).x) * pdz - (0.0 - vtx.get(src.get(i).v0).z) * pdx;
            if (!(cross > 0)) {
                pdx = vtx.get(src.get(i).v2).x - vtx.get(src.get(i).v1).x;
                pdz = vtx.get(src.get(i).v2).z - vtx.get(src.get(i).v1).z;
                cross = (0.0 - vtx.get(src.get(i).v1).x) * pdz - (0.0 - vtx.get(src.get(i).v1).z) * pdx;
                if (!(cross > 0)) {
                    pdx = vtx.get(src.get(i).v0).x - vtx.get(src.get(i).v2).x;
                    pdz = vtx.get(src.get(i).v0).z - vtx.get(src.get(i).v2).z;
                    cross = (0.0 - vtx.get(src.get(i).v2).x) * pdz - (0.0 - vtx.get(src.get(i).v2).z) * pdx;
                    if (!(cross > 0)) {
                        // replace the triangle by its three edges
                        out.remove(outIndex - 1);
                        out.set(outIndex - 1,new Triangle(src.get(i).v0, src.get(i).v1, -1, 0,0,0,0));
                        out.set(outIndex,new Triangle(src.get(i).v1, src.get(i).v2, -1, 0,0,0,0));
                        out.set(outIndex+1,new Triangle(src.get(i).v2, src.get(i).v0, -1, 0,0,0,0));
                        isExtended = true;
                        outIndex += 2;
                        out.add(new Triangle(0, 0, 0, 0,0,0,0));
                        out.add(new Triangle(0, 0, 0, 0,0,0,0));
                        out.add(new Triangle(0, 0, 0, 0,0,0,0));
                    }
                }
            }
        }
        return isExtended;
    }

    /**
     * Checks altitude ≥ 0, distance from 1000 to 350000 m and scale from 1 to 10. Each failing
     * check overwrites the message, so the text returned belongs to the last failure in that
     * order; a valid result carries an empty message.
     */
    FileNames.StringResult validateSettings(double altitude, double distance, double scale) {
        boolean valid = true;
        String msg = "";
        if (altitude < 0) {
            valid = false;
            msg = "対地高度は0m以上に設定してください。";
        }
        if (distance < 1000) {
            valid = false;
            msg = "描画距離は1km以上に設定してください。";
        }
        if (distance > 350000) {
            valid = false;
            msg = "描画距離は350km以内に設定してください。";
        }
        if (scale < 1.0) {
            valid = false;
            msg = "高さ強調は1倍以上に設定してください。";
        }
        if (scale > 10.0) {
            valid = false;
            msg = "高さ強調は4倍以内に設定してください。";
        }
        return new FileNames.StringResult(valid, msg);
    }

    /**
     * Samples nine points of the tile: centre, corners and edge midpoints. It returns true as soon
     * as one point's bearing, from astroCalc.bearing for that point and the viewpoint, is within
     * half the horizontal view of the heading. Bearings 360° lower and higher are tried for
     * wrap-around: with heading 350 and view 30, a bearing of 5 fails twice, then 5 + 360 − 350 =
     * 15 passes.
     */
    boolean isVisibleBlock(int tx, int ty) {
        double sx = 0,sy = 0;
        for (int i = 0; i < 9; ++i) {
            switch (i) {
                case 0:
                    sx = tx + 0.5;
                    sy = ty + 0.5;
                    break;
                case 1:
                    sx = tx;
                    sy = ty;
                    break;
                case 2:
                    sx = tx + 1;
                    sy = ty;
                    break;
                case 3:
                    sx = tx;
                    sy = ty + 1;
                    break;
                case 4:
                    sx = tx + 1;
                    sy = ty + 1;
                    break;
                case 5:
                    sx = tx + 0.5;
                    sy = ty;
                    break;
                case 6:
                    sx = tx + 1;
                    sy = ty + 0.5;
                    break;
                case 7:
                    sx = tx + 0.5;
                    sy = ty + 1;
                    break;
                case 8:
                    sx = tx;
                    sy = ty + 0.5;
                    break;
                default:
                    break;
            }
            FileNames.LatLon ll = FileNames.tileToLatLon(sx, sy, 10);
            double bearing = astroCalc.bearing(
                    ll.lat,
                    ll.lon,
                    viewSettings.position.x,
                    viewSettings.position.y
            );
            double heading = bearing - viewSettings.heading;
            if (heading >= -viewSettings.horizontalFov/2.0 && heading <= viewSettings.horizontalFov/2.0)
                return true;
            heading = bearing - 360 - viewSettings.heading;
            if (heading >= -viewSettings.horizontalFov/2.0 && heading <= viewSettings.horizontalFov/2.0)
                return true;
            heading = bearing + 360 - viewSettings.heading;
            if (heading >= -viewSettings.horizontalFov/2.0 && heading <= viewSettings.horizontalFov/2.0)
                return true;
        }
        return false;
    }

    /**
     * True when any of the four tile corners, (tx, ty) to (tx + 1, ty + 1) in tile units, lies
     * within viewSettings.distance of the viewpoint.
     */
    boolean isWithinDistance(int tx, int ty) {
        FileNames.LatLon ll = FileNames.tileToLatLon((double)tx, (double)ty, 10);
        double distance = astroCalc.distance(viewSettings.position.x,
                viewSettings.position.y, ll.lat, ll.lon);
        if (distance <= viewSettings.distance)
            return true;

        ll = FileNames.tileToLatLon((double)tx + 1, (double)ty, 10);
        distance = astroCalc.distance(viewSettings.position.x,
                viewSettings.position.y, ll.lat, ll.lon);
        if (distance <= viewSettings.distance)
            return true;

        ll = FileNames.tileToLatLon((double)tx, (double)ty + 1, 10);
        distance = astroCalc.distance(viewSettings.position.x,
                viewSettings.position.y, ll.lat, ll.lon);
        if (distance <= viewSettings.distance)
            return true;

        ll = FileNames.tileToLatLon((double)tx + 1, (double)ty + 1, 10);
        distance = astroCalc.distance(viewSettings.position.x,
                viewSettings.position.y, ll.lat, ll.lon);
        return distance <= viewSettings.distance;
    }

    /**
     * Drops markers whose bitmap pixel holds a smaller depth than the marker, meaning terrain
     * nearer than it; the mask clears the stored depth's top bit before comparing. Walking
     * backwards keeps removals from shifting entries still to be visited. Called only from the
     * runnables posted to the main looper.
     */
    void removeHiddenMarkers() {
        for (int i = markers.size() - 1; i >= 0; --i) {
            int fx = (int) markers.get(i).style.x;
            int fy = (int) markers.get(i).style.y;

            if ((int) (sphereRenderer.depthBuffer[fy * (int)sphereRenderer.viewport.width() + fx] & 0xFFFFFFFFL & 0x7FFFFFFFL) < markers.get(i).style.depth) {
                markers.remove(i);
            }
        }
    }

    /**
     * Assembles the 257 × 257 grid buildBlockMesh reads. Grid row r + 1 holds row r of dem0 in
     * columns 0 to 255 and column 0 of demE1 in column 256. Row 0 holds the last row of demSo1,
     * and row 0 column 256 the first sample of demSE1's last row. A null tile fills its part with
     * −999900, the no-data value. Example: dem0 row 10, column 3 lands at 11 × 257 + 3 = 2830.
     */
    void fillBlockBorders(int[] demData,
                          int[] dem0,
                          int[] demE1,
                          int[] demSE1,
                          int[] demSo1) {
        // Copy main 256×256 tile
        if (dem0 != null) {
            int main = 0;
            for (int row = 0; row < 256; ++row) {
                int base = row * 257 + 257;
                for (int col = 0; col < 256; ++col, ++main) {
                    demData[base + col] = dem0[main];
                }
            }
        } else {
            for (int row = 0; row < 256; ++row) {
                int base = row * 257 + 257;
                for (int col = 0; col < 256; ++col) {
                    demData[base + col] = -999900;   // NODATA
                }
            }
        }
        // Copy east border column
        if (demE1 != null) {
            for (int row = 0; row < 256; ++row) {
                int idx = (row * 257) + 257 + 256;
                demData[idx] = demE1[row * 256];
            }
        } else {
            for (int row = 0; row < 256; ++row) {
                int idx = (row * 257) + 257 + 256;
                demData[idx] = -999900;
            }
        }
        // Corner value
        if (demSE1 != null) {
            demData[256] = demSE1[256 * 255];
        } else {
            demData[256] = -999900;
        }
        // Row 0 from the tile at y - 1
        if (demSo1 != null) {
            for (int col = 0; col < 256; ++col) {
                int idx = col + 256 * 255;
                demData[col] = demSo1[idx];
            }
        } else {
            for (int col = 0; col < 256; ++col) {
                demData[col] = -999900;
            }
        }
    }

    /**
     * Returns a zeroed array of width × 4 × height bytes, four bytes per pixel; e.g. 3240 × 1755
     * needs 22,744,800 bytes.
     */
    byte[] allocateRgbaBuffer(int width, int height) {
        ByteBuffer byteBuffer;
        try {
            byteBuffer = ByteBuffer.allocate(width * 4 * height);
        } catch (Exception e) {
            throw null;
        } catch (Throwable th) {
            throw null;
        }
        return byteBuffer.array();
    }

    /**
     * Always returns true, so the start callbacks always go on to prepareRender.
     */
    boolean clearPanoramaBitmap() {
        panoramaBitmap = null;
        return true;
    }

    /**
     * Draws the sun and moon, and with astroTrail their trails, onto a panorama-sized canvas.
     * Azimuth, folded above 180, maps to x as (azimuth − left edge) × panoWidth / horizontalFov;
     * altitude maps to y as (top altitude − altitude) × panoHeight / verticalFov, both less the
     * view offsets. Example: heading 0, view 360 and width 4320 put azimuth 90 at (90 + 180) × 12
     * = 3240.
     */
    void drawAstroOverlay(View container, Canvas canvas, Paint paint,
                          RectF drawRect,
                          double viewLeftPosition, double viewTopPosition) {
        if (!astroEnabled) {
            return;
        }
        int labelOutlineColor = Color.argb(204, 255, 255, 255);
        int sunLineColor = Color.argb(255, 255, 128, 0);
        int bodyFillColor = Color.argb(178, 255, 255, 255);
        int moonLineColor = Color.argb(255, 180, 0, 255);
        int sunTrailColor = Color.argb(255, 255, 184, 136);
        int moonTrailColor = Color.argb(255, 220, 140, 255);
        int sunTextColor = Color.argb(255, 255, 128, 0);
        int moonTextColor = Color.argb(255, 180, 0, 255);
        // Both values are pixels per degree: panorama size over the field of view.
        double degPerPixelX = panoWidth / viewSettings.horizontalFov;
        double degPerPixelY = panoHeight / viewSettings.verticalFov;
        double leftAzimuthDeg = viewSettings.heading - viewSettings.horizontalFov / 2.0;
        double topAltitudeDeg = viewSettings.pitch + viewSettings.verticalFov / 2.0;
        Vector3 sunDir = new Vector3(Math.cos(sunAltitude * Math.PI / 180.0) * Math.cos(sunAzimuth * Math.PI / 180.0),
                Math.sin(sunAltitude * Math.PI / 180.0),
                -Math.cos(sunAltitude * Math.PI / 180.0) * Math.sin(sunAzimuth * Math.PI / 180.0));
        Vector3 moonDir = new Vector3(Math.cos(moonAltitude * Math.PI / 180.0) * Math.cos(moonAzimuth * Math.PI / 180.0),
                Math.sin(moonAltitude * Math.PI / 180.0),
                -Math.cos(moonAltitude * Math.PI / 180.0) * Math.sin(moonAzimuth * Math.PI / 180.0));
        float scale = container.getResources().getDisplayMetrics().density;
        float titleSize = scale * 18.0F;
        float smallSize = scale * 14.0F;
        Typeface boldFace = Typeface.DEFAULT_BOLD;
        Typeface plainFace = Typeface.DEFAULT;
        float leaderDx = 50.0F * scale;
        float leaderTail = 20.0F * scale;
        float leaderDy = 30.0F * scale;
        // The left edge and body azimuths are folded the same way so they share one frame; only
        // values above 180 are folded.
        double leftDeg = leftAzimuthDeg > 180.0 ? leftAzimuthDeg - 360.0 : leftAzimuthDeg;
        double sunAz = sunAzimuth;
        float offsetX = (float) viewLeftPosition;
        float sunX = (float) (((sunAz > 180.0 ? sunAz - 360.0 : sunAz) - leftDeg) * degPerPixelX) - offsetX;
        float sunYRaw = (float) ((topAltitudeDeg - sunAltitude) * degPerPixelY);
        float offsetY = (float) viewTopPosition;
        float sunY = sunYRaw - offsetY;
        // The body radius is 0.265° of view in pixels, the same radius createOrbitPath uses for
        // the moon outline.
        double radius = 0.265 * degPerPixelX;
        float radiusF = (float) radius;
        float diameter = (float) (radius * 2.0);
        RectF sunOval = FileNames.makeRectF(sunX - radiusF, sunY - radiusF, diameter, diameter);
        if (astroTrail) {
            Path trailPath = new Path();
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            timeFormat.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd", Locale.US);
            dayFormat.setTimeZone(TimeZone.getDefault());
            // today is the observation day in the default time zone; trail labels from any other
            // day get a MM/dd prefix.
            String today = dayFormat.format(observationTime);
            for (int i = 0; i < sunTrail.size(); i++) {
                // TrackPoint's latitude field carries the azimuth and longitude the altitude, as
                // updateAstroTimes stores them.
                double az = sunTrail.get(i).latitude;
                double alt = sunTrail.get(i).longitude;
                if (az > 180.0) {
                    az -= 360.0;
                }
                float px = (float) ((az - leftDeg) * degPerPixelX) - offsetX;
                float py = (float) ((topAltitudeDeg - alt) * degPerPixelY) - offsetY;
                RectF oval = FileNames.makeRectF(px - radiusF, py - radiusF, diameter, diameter);
                if (i == 0) {
                    trailPath.moveTo(px, py);
                } else {
                    trailPath.lineTo(px, py);
                }
                paint.setAntiAlias(true);
                paint.setStrokeWidth(scale * 1.0F);
                paint.setColor(sunTrailColor);
                paint.setStyle(Paint.Style.STROKE);
                // The trail path so far is stroked again on each step, and the body oval for the
                // step is drawn over it.
                canvas.drawPath(trailPath, paint);
                paint.setStrokeWidth(scale * 2.0F);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(bodyFillColor);
                canvas.drawOval(oval, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(sunLineColor);
                canvas.drawOval(oval, paint);
                String label = timeFormat.format(sunTrail.get(i).time);
                String day = dayFormat.format(sunTrail.get(i).time);
                if (!day.equals(today)) {
                    label = day + " " + label;
                }
                FileNames.Bounds textSize = FileNames.measureText(paint, label, smallSize);
                paint.setTypeface(plainFace);
                paint.setTextSize(smallSize);
                paint.setColor(sunTextColor);
                paint.setStrokeWidth(0.0F);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                float textX = px + oval.width();
                int textHeight = textSize.height;
                canvas.drawText(label, textX, py - textHeight / 2 + textHeight, paint);
            }
        }
        Path leaderPath = new Path();
        FileNames.Bounds sunLabelSize = FileNames.measureText(paint, "太陽", titleSize);
        // Without a trail, a leader runs from the body by leaderDx right and leaderDy up, then
        // leaderTail right to the label. A body below the area is pinned to its bottom edge. One
        // nearer the top than leaderDy + 17 px has negative y raised to 0 and its leader turned
        // down. At density 2 the limit is 77, so a sun at y 40 gets a leader ending at y 117.
        if (!astroTrail) {
            leaderDy = Math.abs(leaderDy);
            if (sunY > drawRect.height()) {
                sunY = drawRect.height() - 1.0F;
            } else {
                float limit = leaderDy + 17.0F;
                if (sunY < limit) {
                    if (sunY < 0.0F) {
                        sunY = 0.0F;
                    }
                    leaderDy = -Math.abs(limit);
                }
            }
            leaderPath.moveTo(sunX, sunY);
            float bendX = sunX + leaderDx;
            float bendY = sunY - leaderDy;
            leaderPath.lineTo(bendX, bendY);
            float endX = bendX + leaderTail;
            leaderPath.lineTo(endX, bendY);
            paint.setStrokeWidth(scale * 1.0F);
            paint.setColor(sunTrailColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(leaderPath, paint);
            paint.setTypeface(boldFace);
            paint.setTextSize(titleSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The label is drawn twice: first a wide translucent white stroke as an outline, then
            // the coloured text over it.
            paint.setColor(labelOutlineColor);
            paint.setStrokeWidth(scale * 3.33F);
            float textX = endX + 2.0F;
            int outlineHeight = sunLabelSize.height;
            canvas.drawText("太陽", textX, bendY - outlineHeight / 2.0F + outlineHeight, paint);
            paint.setColor(sunTextColor);
            paint.setStrokeWidth(0.0F);
            int textHeight = sunLabelSize.height;
            canvas.drawText("太陽", textX, bendY - textHeight / 2.0F + textHeight, paint);
        }
        paint.setStrokeWidth(0.0F);
        paint.setColor(bodyFillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(sunOval, paint);
        float bodyStroke = scale * 2.0F;
        paint.setStrokeWidth(bodyStroke);
        paint.setColor(sunLineColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(sunOval, paint);
        double moonAz = moonAzimuth;
        float moonX = (float) (((moonAz > 180.0 ? moonAz - 360.0 : moonAz) - leftDeg) * degPerPixelX) - offsetX;
        float moonY = (float) ((topAltitudeDeg - moonAltitude) * degPerPixelY) - offsetY;
        if (astroTrail) {
            Path moonTrailPath = new Path();
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            timeFormat.setTimeZone(TimeZone.getDefault());
            SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd", Locale.US);
            dayFormat.setTimeZone(TimeZone.getDefault());
            String today = dayFormat.format(observationTime);
            for (int i = 0; i < moonTrail.size(); i++) {
                double az = moonTrail.get(i).latitude;
                double alt = moonTrail.get(i).longitude;
                if (az > 180.0) {
                    az -= 360.0;
                }
                float px = (float) ((az - leftDeg) * degPerPixelX) - offsetX;
                float py = (float) ((topAltitudeDeg - alt) * degPerPixelY) - offsetY;
                // Both trails hold the same times at each index, so sunTrail[i] is the sun at the
                // moon point's time, and that pair of directions shapes the point's moon outline.
                double trailSunAlt = sunTrail.get(i).longitude;
                double trailSunAz = sunTrail.get(i).latitude;
                double sunAzRad = trailSunAz * Math.PI / 180.0;
                double sunAltRad = trailSunAlt * Math.PI / 180.0;
                Vector3 trailSunDir = new Vector3(Math.cos(sunAltRad) * Math.cos(sunAzRad), Math.sin(sunAltRad),
                        -Math.cos(sunAltRad) * Math.sin(sunAzRad));
                double moonAzRad = az * Math.PI / 180.0;
                double moonAltRad = alt * Math.PI / 180.0;
                Vector3 trailMoonDir = new Vector3(Math.cos(moonAltRad) * Math.cos(moonAzRad), Math.sin(moonAltRad),
                        -Math.cos(moonAltRad) * Math.sin(moonAzRad));
                // The altitude field of a moon TrackPoint holds the phase value from
                // findMoonPhaseDay.
                double trailPhase = moonTrail.get(i).altitude;
                Path moonShape = createOrbitPath(trailPhase, px, py, degPerPixelX, trailSunDir, trailMoonDir);
                if (i == 0) {
                    moonTrailPath.moveTo(px, py);
                } else {
                    moonTrailPath.lineTo(px, py);
                }
                paint.setAntiAlias(true);
                paint.setStrokeWidth(scale * 1.0F);
                paint.setColor(moonTrailColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(moonTrailPath, paint);
                paint.setStrokeWidth(bodyStroke);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(bodyFillColor);
                canvas.drawPath(moonShape, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(moonLineColor);
                canvas.drawPath(moonShape, paint);
                String day = dayFormat.format(moonTrail.get(i).time);
                String label = timeFormat.format(moonTrail.get(i).time);
                if (!day.equals(today)) {
                    label = day + " " + label;
                }
                String text = "[" + String.format(Locale.US, "%.0f", moonTrail.get(i).altitude) + "] " + label;
                FileNames.Bounds textSize = FileNames.measureText(paint, text, smallSize);
                paint.setColor(moonTextColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(0.0F);
                int textHeight = textSize.height;
                canvas.drawText(text, px + diameter, py - textHeight / 2.0F + textHeight, paint);
            }
        }
        // The current moon outline uses the present sun and moon directions and moonPhase.
        Path moonPath = createOrbitPath(moonPhase, moonX, moonY, degPerPixelX, sunDir, moonDir);
        if (!astroTrail) {
            // If the sun's leader was turned down, leaderDy now holds −(leaderDy + 17), so the
            // moon's leader starts from that larger magnitude.
            float moonLeaderDy = Math.abs(leaderDy);
            if (moonY > drawRect.height()) {
                moonY = drawRect.height() - 1.0F;
            } else {
                float limit = moonLeaderDy + 17.0F;
                if (moonY < limit) {
                    if (moonY < 0.0F) {
                        moonY = 0.0F;
                    }
                    moonLeaderDy = -Math.abs(limit);
                }
            }
            leaderPath.reset();
            leaderPath.moveTo(moonX, moonY);
            float bendX = moonX + leaderDx;
            float bendY = moonY - moonLeaderDy;
            leaderPath.lineTo(bendX, bendY);
            float endX = bendX + leaderTail;
            leaderPath.lineTo(endX, bendY);
            paint.setStrokeWidth(scale * 1.0F);
            paint.setColor(moonTrailColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(leaderPath, paint);
            // The moon label shows the phase value rounded to a whole number in brackets.
            String label = "月 [" + String.format(Locale.US, "%.0f", moonPhase) + "]";
            FileNames.Bounds moonLabelSize = FileNames.measureText(paint, "太陽", titleSize);
            paint.setTypeface(boldFace);
            paint.setTextSize(titleSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(labelOutlineColor);
            paint.setStrokeWidth(scale * 3.33F);
            float textX = endX + 2.0F;
            int outlineHeight = moonLabelSize.height;
            canvas.drawText(label, textX, bendY - outlineHeight / 2.0F + outlineHeight, paint);
            paint.setColor(moonTextColor);
            paint.setStrokeWidth(0.0F);
            int textHeight = moonLabelSize.height;
            canvas.drawText(label, textX, bendY - textHeight / 2.0F + textHeight, paint);
        }
        paint.setStrokeWidth(0.0F);
        paint.setColor(bodyFillColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(moonPath, paint);
        paint.setStrokeWidth(bodyStroke);
        paint.setColor(moonLineColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(moonPath, paint);
    }

    /**
     * Writes the background R, G, B, A bytes into every pixel of sphereRenderer.colorBuffer, doing
     * nothing when it is null. The buffer must hold at least scaledWidth × scaledHeight pixels, as
     * renderPanorama allocates it.
     */
    void fillRgbaPixels() {
        byte[] buffer = sphereRenderer.colorBuffer;
        if (buffer != null) {
            int pos = 0;
            for (int y = 0; y < (int) scaledHeight; y++) {
                for (int x = 0; x < (int) scaledWidth; x++) {
                    buffer[pos++] = (byte) (bgRed & 0xff);
                    buffer[pos++] = (byte) (bgGreen & 0xff);
                    buffer[pos++] = (byte) (bgBlue & 0xff);
                    buffer[pos++] = (byte) (bgAlpha & 0xff);
                }
            }
        }
    }

    /**
     * Picks the lists matching where the markers came from: the live databases after a render, the
     * store's landmarks and celestials after a load; any other sourceMode draws nothing.
     */
    void drawLabels(View view, Canvas canvas, Paint paint, RectF drawRect, double offsetX, double offsetY,
                    int selectedMarker, boolean keepVisibility) {
        ArrayList<Landmark> places;
        ArrayList<Waypoint> waypoints;
        if (sourceMode == 0) {
            SuperDemApplication application = app;
            places = application.nameDatabase.places;
            waypoints = application.waypointStore.waypoints;
        } else {
            if (sourceMode != 1) {
                return;
            }
            PanoramaStore store = app.panoramaStore;
            places = store.landmarks;
            waypoints = store.celestials;
        }
        drawLabelList(view, canvas, paint, drawRect, offsetX, offsetY, selectedMarker, keepVisibility, places, waypoints);
    }

    /**
     * Places non-overlapping labels for the markers, farthest markers first and higher place ranks
     * first. Each label that fits reserves its box in labelBoxes, gets a leader line down to its
     * marker, and marks the marker visible with bounds for findMarkerAt. The selected marker's box
     * is reserved but its label left to drawSelectedLabel. Waypoint icons are drawn last, above
     * their labels.
     */
    void drawLabelList(View view, Canvas canvas, Paint paint, RectF drawRect, double offsetX, double offsetY,
                       int selectedMarker, boolean keepVisibility, ArrayList<Landmark> places,
                       ArrayList<Waypoint> waypoints) {
        int waypointColor = Color.argb(255, 200, 41, 120);
        int waypointFarColor = Color.argb(255, 200, 41, 120);
        int placeColor = Color.argb(255, 42, 83, 222);
        int placeFarColor = Color.argb(255, 0, 41, 120);
        float density = view.getResources().getDisplayMetrics().density;
        Path path = new Path();
        float lineWidth = density * 0.5F;
        paint.setStrokeWidth(lineWidth);
        ArrayList<FileNames.IntPair> order = new ArrayList<>();
        ArrayList<RectWithIndex> icons = new ArrayList<>();
        // The pin bitmap is used only for its height, which pushes waypoint labels down to leave
        // room for the icon.
        Bitmap pinBitmap = app.iconCache.getIconBitmap(901001);
        labelBoxes.clear();
        order.clear();
        // Returns before anything is drawn when there are no markers; labelBoxes has already been
        // cleared.
        if (markers.size() == 0) {
            return;
        }
        Typeface plainFace = Typeface.DEFAULT;
        Typeface boldFace = Typeface.DEFAULT_BOLD;
        Typeface monoFace = Typeface.create(Typeface.MONOSPACE, 0);
        Typeface monoBoldFace = Typeface.create(Typeface.MONOSPACE, 1);
        int topY = Integer.MAX_VALUE;
        // Only markers whose index is below places.size() join the order, waypoint markers
        // included; topY ends as the highest marker on screen in panorama pixels.
        for (int i = 0; i < markers.size(); i++) {
            int item = markers.get(i).index;
            if (!keepVisibility) {
                markers.get(i).visible = false;
            }
            if (item >= 0 && item < places.size()) {
                int y = (int) (markers.get(i).style.y * panoHeight / scaledHeight) - (int) offsetY;
                if (topY > y) {
                    topY = y;
                }
                order.add(new FileNames.IntPair(i, (int) markers.get(i).style.depth));
            }
        }
        // farTop is that highest y, or a quarter of the drawing height if the highest marker is
        // above that.
        int farTop = topY < (int) drawRect.height() / 4 ? (int) drawRect.height() / 4 : topY;
        // farthest first
        Collections.sort(order, new Comparator<FileNames.IntPair>() {
            @Override
            public int compare(FileNames.IntPair first, FileNames.IntPair second) {
                return second.second - first.second;
            }
        });
        // The first half of the sorted list, the farthest markers, is placed at the fixed top row
        // in the first pass; the nearer half follows in the second.
        int half = order.size() / 2;
        // Levels run 41, 31, 21, 11, 1. A place is considered only at the level equal to its rank,
        // so other ranks never get a label, and waypoints only at 41; higher levels claim space
        // first.
        for (int level = 41; level >= 0; level -= 10) {
            if (order.size() == 0) {
                continue;
            }
            for (int k = 0; k < half; k++) {
                int markerIndex = order.get(k).first;
                int item = markers.get(markerIndex).index;
                int kind = markers.get(markerIndex).zoom;
                boolean shown = kind == 0 ? item >= 0 && item < places.size() && places.get(item).rank == level
                        : kind == 1 && level == 41 && item >= 0 && item < waypoints.size();
                if (!shown) {
                    continue;
                }
                int x = (int) (markers.get(markerIndex).style.x * panoWidth / scaledWidth) - (int) offsetX;
                int y = (int) (markers.get(markerIndex).style.y * panoHeight / scaledHeight) - (int) offsetY;
                float fx = x;
                // Markers outside the drawing area horizontally are skipped without reserving
                // space.
                if (fx < drawRect.left || fx > drawRect.right) {
                    continue;
                }
                String label;
                if (kind == 0) {
                    label = places.get(item).name;
                    if (level >= 41) {
                        paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
                        paint.setTextSize(density * 18.0F);
                    } else {
                        paint.setTypeface(isPrintable(label) ? monoFace : plainFace);
                        paint.setTextSize(density * 16.0F);
                    }
                    paint.setColor(placeColor);
                    paint.setStrokeWidth(0.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else if (kind == 1) {
                    label = waypoints.get(item).name;
                    paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
                    paint.setTextSize(density * 18.0F);
                    paint.setColor(waypointColor);
                    paint.setStrokeWidth(0.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    paint.setTypeface(isPrintable("") ? monoBoldFace : boldFace);
                    paint.setTextSize(density * 18.0F);
                    paint.setColor(waypointColor);
                    paint.setStrokeWidth(0.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    label = "";
                }
                // Labels start 40 dp from the top, lowered by the pin bitmap's height for
                // waypoints so the icon square fits above.
                int labelTop = (int) (density * 40.0F);
                if (kind == 1 && pinBitmap != null) {
                    labelTop += pinBitmap.getHeight();
                }
                FileNames.RectResult slot = findFreeLabelRect(paint, label, x, labelTop);
                boolean fits = slot.success;
                RectF bounds = slot.rect;
                if (fits) {
                    labelBoxes.add(new TileRect(markerIndex, item, new RectF(bounds)));
                    if (selectedMarker != markerIndex) {
                        if (kind == 1 && pinBitmap != null) {
                            icons.add(new RectWithIndex(FileNames.makeRectF(bounds.left, bounds.top - bounds.width(), bounds.width(), bounds.width()),
                                    waypoints.get(item).icon));
                        }
                        textRenderer.drawString(canvas, label, new PointF(fx, labelTop), paint, true);
                        path.moveTo(fx, y);
                        path.lineTo(fx, slot.rect.bottom);
                        if (kind == 1) {
                            paint.setColor(waypointColor);
                        } else {
                            paint.setColor(placeColor);
                        }
                        paint.setAntiAlias(true);
                        paint.setStrokeWidth(lineWidth);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, paint);
                        path.reset();
                    }
                    markers.get(markerIndex).visible = true;
                    markers.get(markerIndex).bounds = new RectF(bounds);
                }
            }
        }
        for (int level = 41; level >= 0; level -= 10) {
            if (order.size() == 0) {
                continue;
            }
            for (int k = half; k < order.size(); k++) {
                int markerIndex = order.get(k).first;
                int item = markers.get(markerIndex).index;
                int kind = markers.get(markerIndex).zoom;
                boolean shown = kind == 0 ? item >= 0 && item < places.size() && places.get(item).rank == level
                        : kind == 1 && level == 41 && item >= 0 && item < waypoints.size();
                if (!shown) {
                    continue;
                }
                int x = (int) (markers.get(markerIndex).style.x * panoWidth / scaledWidth) - (int) offsetX;
                int y = (int) (markers.get(markerIndex).style.y * panoHeight / scaledHeight) - (int) offsetY;
                float fx = x;
                if (fx < drawRect.left || fx > drawRect.right) {
                    continue;
                }
                String label;
                if (kind == 0) {
                    label = places.get(item).name;
                    if (level >= 41) {
                        paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
                        paint.setTextSize(density * 18.0F);
                    } else {
                        paint.setTypeface(isPrintable(label) ? monoFace : plainFace);
                        paint.setTextSize(density * 16.0F);
                    }
                    paint.setColor(placeFarColor);
                    paint.setStrokeWidth(0.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else if (kind == 1) {
                    label = waypoints.get(item).name;
                    paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
                    paint.setTextSize(density * 18.0F);
                    paint.setColor(waypointFarColor);
                    paint.setStrokeWidth(0.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    paint.setTypeface(isPrintable("") ? monoFace : plainFace);
                    paint.setTextSize(density * 18.0F);
                    paint.setColor(waypointColor);
                    paint.setStrokeWidth(0.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    label = "";
                }
                int labelTop = (int) (density * 40.0F);
                if (kind == 1 && pinBitmap != null) {
                    labelTop += pinBitmap.getHeight();
                }
                FileNames.RectResult nearSlot = findFreeLabelRect(paint, label, x, labelTop);
                // Nearer labels first try a spot whose top is the label height plus 20 dp above
                // farTop, so they end about 20 dp above the highest marker; if that overlaps, the
                // fixed top spot is tried instead.
                FileNames.RectResult farSlot = findFreeLabelRect(paint, label, x, farTop - (int) (nearSlot.rect.height() + 20.0F * density));
                boolean fits = farSlot.success;
                RectF bounds = new RectF(farSlot.rect);
                if (!fits) {
                    boolean nearFits = nearSlot.success;
                    if (nearFits) {
                        bounds = new RectF(nearSlot.rect);
                        fits = nearFits;
                    }
                }
                if (fits) {
                    labelBoxes.add(new TileRect(markerIndex, item, new RectF(bounds)));
                    if (selectedMarker != markerIndex) {
                        if (kind == 1 && pinBitmap != null) {
                            icons.add(new RectWithIndex(FileNames.makeRectF(bounds.left, bounds.top - bounds.width(), bounds.width(), bounds.width()),
                                    waypoints.get(item).icon));
                        }
                        textRenderer.drawString(canvas, label, new PointF(fx, bounds.top), paint, true);
                        path.moveTo(fx, y);
                        path.lineTo(fx, bounds.bottom);
                        if (kind == 1) {
                            paint.setColor(waypointFarColor);
                        } else {
                            paint.setColor(placeFarColor);
                        }
                        paint.setAntiAlias(true);
                        paint.setStrokeWidth(lineWidth);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawPath(path, paint);
                        path.reset();
                    }
                    markers.get(markerIndex).visible = true;
                    markers.get(markerIndex).bounds = new RectF(bounds);
                }
            }
        }
        // Icons gathered during placement are drawn after all labels; icon 903001 is skipped here
        // and in drawSelectedLabelFor.
        for (int i = 0; i < icons.size(); i++) {
            if (icons.get(i).index != 903001) {
                Bitmap icon = app.iconCache.getIconBitmap(icons.get(i).index);
                if (icon != null) {
                    canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()),
                            icons.get(i).bounds, paint);
                }
            }
        }
    }

    /**
     * Uses the same list choice as drawLabels, so the selected marker's index is read against the
     * list it was made from.
     */
    void drawSelectedLabel(View view, Canvas canvas, Paint paint, int selected, RectF drawRect, double offsetX,
                           double offsetY) {
        ArrayList<Landmark> places;
        ArrayList<Waypoint> waypoints;
        if (sourceMode == 0) {
            SuperDemApplication application = app;
            places = application.nameDatabase.places;
            waypoints = application.waypointStore.waypoints;
        } else {
            if (sourceMode != 1) {
                return;
            }
            PanoramaStore store = app.panoramaStore;
            places = store.landmarks;
            waypoints = store.celestials;
        }
        drawSelectedLabelFor(view, canvas, paint, selected, drawRect, offsetX, offsetY, places, waypoints);
    }

    /**
     * Draws the selected marker's label in the accent colour inside a white rounded frame with a
     * leader line, and stores the frame in vis for findMarkerAt. Draws nothing for a selection out
     * of range, an index outside its list, or a marker x outside the drawing width.
     */
    void drawSelectedLabelFor(View view, Canvas canvas, Paint paint, int selected, RectF drawRect, double offsetX,
                              double offsetY, ArrayList<Landmark> places, ArrayList<Waypoint> waypoints) {
        int accentColor = Color.argb(255, 255, 70, 70);
        int backgroundColor = Color.argb(255, 255, 255, 255);
        if (selected < 0 || selected >= markers.size()) {
            return;
        }
        Path path = new Path();
        float density = view.getResources().getDisplayMetrics().density;
        float lineWidth = 2.0F * density;
        paint.setStrokeWidth(lineWidth);
        Typeface plainFace = Typeface.DEFAULT;
        Typeface boldFace = Typeface.DEFAULT_BOLD;
        Typeface.create(Typeface.MONOSPACE, 0);
        Typeface monoBoldFace = Typeface.create(Typeface.MONOSPACE, 1);
        int item = markers.get(selected).index;
        int kind = markers.get(selected).zoom;
        boolean valid = kind == 0 ? item >= 0 && item < places.size() : kind == 1 && item >= 0 && item < waypoints.size();
        if (!valid) {
            return;
        }
        int x = (int) (markers.get(selected).style.x * panoWidth / scaledWidth) - (int) offsetX;
        int y = (int) (markers.get(selected).style.y * panoHeight / scaledHeight) - (int) offsetY;
        if (x < 0) {
            return;
        }
        if (x > (int) drawRect.width()) {
            return;
        }
        String label = "";
        Bitmap bitmap;
        if (kind == 0) {
            label = places.get(item).name;
            paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
            paint.setTextSize(density * 20.0F);
            paint.setColor(accentColor);
            paint.setStrokeWidth(0.0F);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            bitmap = null;
        } else if (kind == 1) {
            label = waypoints.get(item).name;
            if (waypoints.get(item).icon != 903001) {
                bitmap = app.iconCache.getIconBitmap(waypoints.get(item).icon);
            } else {
                bitmap = null;
            }
            paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
            paint.setTextSize(density * 20.0F);
            paint.setColor(accentColor);
            paint.setStrokeWidth(0.0F);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setTypeface(isPrintable("") ? monoBoldFace : boldFace);
            paint.setTextSize(density * 18.0F);
            paint.setColor(accentColor);
            paint.setStrokeWidth(0.0F);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            bitmap = null;
        }
        RectF placed = markers.get(selected).bounds;
        int labelTop = (int) (40.0F * density);
        // A label placed by drawLabelList keeps its placed top; otherwise it sits at the default
        // 40 dp, lowered by the icon height for a waypoint with an icon.
        if (markers.get(selected).visible) {
            labelTop = (int) placed.top;
        } else if (kind == 1 && bitmap != null) {
            labelTop += bitmap.getHeight();
        }
        float fx = x;
        RectF textBounds = textRenderer.measureBounds(label, new PointF(fx, labelTop), paint);
        RectF frame = new RectF(textBounds);
        // The negative inset grows the frame by 5 dp on each side before it is shifted 1 dp left
        // and 1 dp down.
        float margin = -5.0F * density;
        frame.inset(margin, margin);
        frame.offset(-1.0F * density, 1.0F * density);
        // For a waypoint with an icon the frame is lengthened by its own width, the icon fills the
        // top square, and the text moves down by that width below it.
        if (kind == 1 && bitmap != null) {
            frame = FileNames.makeRectF(frame.left, frame.top, frame.width(), frame.height() + frame.width());
        }
        path.moveTo(fx, y);
        path.lineTo(fx, textBounds.bottom);
        paint.setColor(accentColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        path.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(frame, 10.0F, 10.0F, paint);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(frame, 10.0F, 10.0F, paint);
        vis = new RectF(frame);
        float textSize;
        if (kind == 0) {
            paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
            textSize = density * 20.0F;
        } else if (kind != 1) {
            paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
            textSize = density * 18.0F;
        } else {
            paint.setTypeface(isPrintable(label) ? monoBoldFace : boldFace);
            textSize = density * 20.0F;
        }
        paint.setTextSize(textSize);
        paint.setColor(accentColor);
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        PointF textOrigin;
        if (kind == 1) {
            textOrigin = new PointF(fx, textBounds.top + textBounds.width());
        } else {
            textOrigin = new PointF(fx, textBounds.top);
        }
        textRenderer.drawString(canvas, label, textOrigin, paint, true);
        if (kind == 1 && bitmap != null) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    FileNames.makeRectF(frame.left, frame.top, frame.width(), frame.width()), paint);
        }
    }

    /**
     * Draws a tick for every whole degree across the view and, every 10°, a longer tick labelled
     * with the bearing folded into 0 to 359. x is (degree − left edge) × panoWidth / horizontalFov
     * − offsetX. Example: heading 0 and view 360 run from −180 to 180; −170 is labelled 190, and
     * both −180 and 180 read 180.
     */
    void drawAzimuthScale(View view, Canvas canvas, Paint paint, RectF drawRect, double offsetX, double offsetY) {
        int tickColor = Color.argb(255, 42, 83, 222);
        int textColor = Color.argb(255, 42, 83, 222);
        float density = view.getResources().getDisplayMetrics().density;
        float textSize = 14.0F * density;
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        double pixelsPerDeg = panoWidth / viewSettings.horizontalFov;
        Path path = new Path();
        double heading = viewSettings.heading;
        double fov = viewSettings.horizontalFov;
        double leftDeg = heading - fov / 2.0;
        int deg = FileNames.truncateWithEpsilon(leftDeg);
        int lastDeg = FileNames.truncateWithEpsilon(heading + fov / 2.0);
        for (; deg <= lastDeg; deg++) {
            float x = (float) ((deg - leftDeg) * pixelsPerDeg - offsetX);
            float top = 5.0F * density;
            path.moveTo(x, top);
            if (deg % 10 == 0) {
                path.lineTo(x, 12.0F * density + top);
                int shown;
                if (deg < 0) {
                    shown = deg + 360;
                } else {
                    shown = deg;
                }
                if (shown >= 360) {
                    shown -= 360;
                }
                String text = String.format(Locale.US, "%d", shown);
                paint.setAntiAlias(true);
                paint.setColor(textColor);
                paint.setStrokeWidth(0.0F);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                FileNames.Bounds size = FileNames.measureText(paint, text, textSize);
                // The label is centred on its tick and placed below the top by the text size plus
                // its measured height.
                canvas.drawText(text, x - size.width / 2.0F, top + textSize + size.height, paint);
            } else {
                path.lineTo(x, top + 10.0F * density);
            }
            paint.setStrokeWidth(0.5F * density);
            paint.setColor(tickColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            path.reset();
        }
    }

    /**
     * Sets the flag read by preloadTiles, its fetch callbacks and renderPanorama between blocks,
     * so the render stops at the next block boundary rather than at once; the callback is only
     * stored.
     */
    void cancelRender(ValueProvider<Boolean> callback) {
        cancelled = true;
        cancelCallback = callback;
    }

    /**
     * Fills candidateBlocks with zoom-10 tiles in square rings around the viewpoint's tile: widths
     * 1, 3, 5 … add 1, 8, 16 … tiles, walked along top row, right column, bottom row and left
     * column. Growth goes on while some ring tile is in range and, in phase 1 only, in view; the
     * first ring always continues. Every ring walked is added whole, the last one too.
     */
    void collectGridPoints(double latDeg, double lonDeg, double distanceM) {
        candidateBlocks.clear();
        FileNames.LatLon center = FileNames.latLonToTile(latDeg, lonDeg, 10);
        // latLonToTile returns tile x in lat and tile y in lon; a negative coordinate leaves the
        // list empty.
        if (center.lat < 0.0 || center.lon < 0.0) {
            return;
        }
        // grow square rings around the center tile while any ring tile is in range
        int ringSize = 1;
        boolean firstRing = true;
        boolean anyInRange;
        do {
            int half = (ringSize - 1) / 2;
            int left = (int) center.lat - half;
            int top = (int) center.lon - half;
            int right = (int) center.lat + half;
            int bottom = (int) center.lon + half;
            anyInRange = false;
            for (int x = left; x <= right; x++) {
                candidateBlocks.add(new PanoramaBlock(x, top));
                if (isWithinDistance(x, top) && (phase == 0 || isVisibleBlock(x, top))) {
                    anyInRange = true;
                }
            }
            top++;
            for (int y = top; y <= bottom; y++) {
                candidateBlocks.add(new PanoramaBlock(right, y));
                if (isWithinDistance(right, y) && (phase == 0 || isVisibleBlock(right, y))) {
                    anyInRange = true;
                }
            }
            right--;
            for (int x = right; x >= left; x--) {
                candidateBlocks.add(new PanoramaBlock(x, bottom));
                if (isWithinDistance(x, bottom) && (phase == 0 || isVisibleBlock(x, bottom))) {
                    anyInRange = true;
                }
            }
            bottom--;
            for (int y = bottom; y >= top; y--) {
                candidateBlocks.add(new PanoramaBlock(left, y));
                if (isWithinDistance(left, y) && (phase == 0 || isVisibleBlock(left, y))) {
                    anyInRange = true;
                }
            }
            ringSize += 2;
            if (firstRing) {
                firstRing = false;
                anyInRange = true;
            }
        } while (anyInRange);
    }

    /**
     * Gives each tile from collectGridPoints its (x + 1, y), (x, y − 1) and (x + 1, y − 1)
     * neighbours if missing, the three tiles renderPanorama reads for block borders, so
     * preloadTiles fetches them too. size is fixed first, so appended tiles get no neighbours of
     * their own. Each lookup scans the whole list, so cost grows with the square of the tile
     * count.
     */
    void addNeighborPoints() {
        int size = candidateBlocks.size();
        for (int i = 0; i < size; i++) {
            int eastX = candidateBlocks.get(i).first + 1;
            int eastY = candidateBlocks.get(i).second;
            boolean found = false;
            for (int j = 0; j < candidateBlocks.size(); j++) {
                if (j != i && candidateBlocks.get(j).first == eastX && candidateBlocks.get(j).second == eastY) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                candidateBlocks.add(new PanoramaBlock(eastX, eastY));
            }
            int belowX = candidateBlocks.get(i).first;
            int belowY = candidateBlocks.get(i).second - 1;
            found = false;
            for (int j = 0; j < candidateBlocks.size(); j++) {
                if (j != i && candidateBlocks.get(j).first == belowX && candidateBlocks.get(j).second == belowY) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                candidateBlocks.add(new PanoramaBlock(belowX, belowY));
            }
            int cornerX = candidateBlocks.get(i).first + 1;
            int cornerY = candidateBlocks.get(i).second - 1;
            found = false;
            for (int j = 0; j < candidateBlocks.size(); j++) {
                if (j != i && candidateBlocks.get(j).first == cornerX && candidateBlocks.get(j).second == cornerY) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                candidateBlocks.add(new PanoramaBlock(cornerX, cornerY));
            }
        }
    }

    /**
     * Composes a panorama-sized bitmap: the render scaled up to panoWidth × panoHeight, then the
     * azimuth scale, all labels with no selection, then sun and moon, all at zero offset.
     * drawLabels runs with keepVisibility false, so marker visibility and bounds are recomputed
     * for this canvas. getPanoramaBitmap must return a bitmap here.
     */
    Bitmap renderSnapshot(View view) {
        Paint paint = new Paint();
        Size size = new Size((int) panoWidth, (int) panoHeight);
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap source = getPanoramaBitmap();
        canvas.drawBitmap(source, FileNames.makeRect(0, 0, source.getWidth(), source.getHeight()),
                FileNames.makeRectF(0.0F, 0.0F, panoWidth, panoHeight), paint);
        drawAzimuthScale(view, canvas, paint, FileNames.makeRectF(0.0F, 0.0F, size.getWidth(), size.getHeight()), 0.0, 0.0);
        drawLabels(view, canvas, paint, FileNames.makeRectF(0.0F, 0.0F, size.getWidth(), size.getHeight()), 0.0, 0.0, -1, false);
        drawAstroOverlay(view, canvas, paint, FileNames.makeRectF(0.0F, 0.0F, size.getWidth(), size.getHeight()), 0.0, 0.0);
        return bitmap;
    }

    /**
     * Computes sun and moon azimuth and altitude and the moon phase value for observationTime at
     * the viewpoint from UTC calendar fields. With astroTrail both trails are rebuilt from
     * trailDuration before to trailDuration after in trailGap steps, the end included; the
     * defaults, 43200 s and 3600 s, give 25 points. A duration or gap of 0 or less leaves them
     * empty.
     */
    void updateAstroTimes() {
        SunMoonCalculator calc = new SunMoonCalculator();
        Locale locale = Locale.US;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), locale);
        cal.setTime(observationTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        FileNames.LatLon sun = calc.sunHorizontalPosition(viewSettings.position.x, viewSettings.position.y, year, month, day, hour, minute, second);
        // The returned pair carries azimuth in lat and altitude in lon, for the sun and the moon
        // alike.
        sunAzimuth = sun.lat;
        sunAltitude = sun.lon;
        FileNames.LatLon moon = calc.moonHorizontalPosition(viewSettings.position.x, viewSettings.position.y, year, month, day, hour, minute, second);
        moonAzimuth = moon.lat;
        moonAltitude = moon.lon;
        moonPhase = calc.findMoonPhaseDay(year, month, day, hour, minute, second, viewSettings.position.y, false);
        if (astroTrail) {
            long time = observationTime.getTime();
            long stepTime = time - (long) (trailDuration * 1000.0);
            sunTrail.clear();
            moonTrail.clear();
            if (trailDuration > 0.0 && trailGap > 0.0) {
                Calendar stepCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), locale);
                do {
                    stepCal.setTime(new Date(stepTime));
                    int stepYear = stepCal.get(Calendar.YEAR);
                    int stepMonth = stepCal.get(Calendar.MONTH) + 1;
                    int stepDay = stepCal.get(Calendar.DAY_OF_MONTH);
                    int stepHour = stepCal.get(Calendar.HOUR_OF_DAY);
                    int stepMinute = stepCal.get(Calendar.MINUTE);
                    int stepSecond = stepCal.get(Calendar.SECOND);
                    FileNames.LatLon stepSun = calc.sunHorizontalPosition(viewSettings.position.x, viewSettings.position.y,
                            stepYear, stepMonth, stepDay, stepHour, stepMinute, stepSecond);
                    sunTrail.add(new TrackPoint(stepSun.lat, stepSun.lon, new Date(stepTime), 0.0));
                    FileNames.LatLon stepMoon = calc.moonHorizontalPosition(viewSettings.position.x, viewSettings.position.y,
                            stepYear, stepMonth, stepDay, stepHour, stepMinute, stepSecond);
                    double age = calc.findMoonPhaseDay(stepYear, stepMonth, stepDay, stepHour, stepMinute, stepSecond, viewSettings.position.y, false);
                    moonTrail.add(new TrackPoint(stepMoon.lat, stepMoon.lon, new Date(stepTime), age));
                    stepTime += (long) (trailGap * 1000.0);
                } while (stepTime <= time + (long) (trailDuration * 1000.0));
            }
        }
    }

    /**
     * Requests any missing tiles for the point, one at zoom 14 and up to four at zoom 10. If
     * callback is given, a task posted through demMap.postToMain reports the largest of five
     * elevation samples in metres, a no-data or missing sample counting as 0.
     */
    void requestGroundElevation(final double lat, final double lon, final ResultCallback<Double> callback) {
        FileNames.LatLon fineTile = FileNames.latLonToTile(lat, lon, 14);
        double fineX = fineTile.lat;
        double fineY = fineTile.lon;
        if (fineX >= 0.0 && fineY >= 0.0) {
            DEMMap map = app.demMap;
            int tx = (int) fineX;
            int ty = (int) fineY;
            if (!map.hasTile(tx, ty, 14)) {
                app.demMap.fetchTile(tx, ty, 14, null, null, null, null);
            }
        }
        FileNames.LatLon tile = FileNames.latLonToTile(lat, lon, 10);
        double tileX = tile.lat;
        double tileY = tile.lon;
        if (tileX >= 0.0 && tileY >= 0.0) {
            DEMMap map = app.demMap;
            int tx = (int) tileX;
            int ty = (int) tileY;
            if (!map.hasTile(tx, ty, 10)) {
                app.demMap.fetchTile(tx, ty, 10, null, null, null, null);
            }
        }
        // The extra zoom-10 samples sit 1 / (256 / blockSize) tile east, below and diagonally,
        // using blockSize from the last buildBlockMesh (1 before any render). With blockSize 1
        // that is 1/256 tile, so the truncated tile index changes only near a tile edge.
        double eastX = tile.lat + 1.0 / (256 / blockSize);
        double eastY = tile.lon;
        if (eastX >= 0.0 && eastY >= 0.0) {
            DEMMap map = app.demMap;
            int tx = (int) eastX;
            int ty = (int) eastY;
            if (!map.hasTile(tx, ty, 10)) {
                app.demMap.fetchTile(tx, ty, 10, null, null, null, null);
            }
        }
        double belowX = tile.lat;
        double belowY = tile.lon + 1.0 / (256 / blockSize);
        if (belowX >= 0.0 && belowY >= 0.0) {
            DEMMap map = app.demMap;
            int tx = (int) belowX;
            int ty = (int) belowY;
            if (!map.hasTile(tx, ty, 10)) {
                app.demMap.fetchTile(tx, ty, 10, null, null, null, null);
            }
        }
        double cornerBase = tile.lat;
        int step = blockSize;
        double cornerX = cornerBase + 1.0 / (256 / step);
        double cornerY = tile.lon + 1.0 / (256 / step);
        if (cornerX >= 0.0 && cornerY >= 0.0) {
            DEMMap map = app.demMap;
            int tx = (int) cornerX;
            int ty = (int) cornerY;
            if (!map.hasTile(tx, ty, 10)) {
                app.demMap.fetchTile(tx, ty, 10, null, null, null, null);
            }
        }
        if (callback != null) {
            ValueProvider<Boolean> afterLoad = new ValueProvider<Boolean>() {
                @Override
                public Boolean get() {
                    FileNames.LatLon fine = FileNames.latLonToTile(lat, lon, 14);
                    Integer fineValue = app.demMap.getElevation(fine.lat, fine.lon, 14);
                    double best;
                    // Heights are centimetres; values at or below −999900 are no data.
                    if (fineValue != null && fineValue.intValue() > -999900) {
                        best = fineValue.intValue() / 100.0;
                    } else {
                        best = 0.0;
                    }
                    // A NaN or a value at or below −9999 is clamped to −9999 before the coarse
                    // samples are compared.
                    if (!(best > -9999.0)) {
                        best = -9999.0;
                    }
                    FileNames.LatLon coarse = FileNames.latLonToTile(lat, lon, 10);
                    Integer value1 = app.demMap.getElevation(coarse.lat, coarse.lon, 10);
                    double elev1;
                    if (value1 != null && value1.intValue() > -999900) {
                        elev1 = value1.intValue() / 100.0;
                    } else {
                        elev1 = 0.0;
                    }
                    if (elev1 > best) {
                        best = elev1;
                    }
                    double x2 = coarse.lat + 1.0 / (256 / blockSize);
                    Integer value2 = app.demMap.getElevation(x2, coarse.lon, 10);
                    double elev2;
                    if (value2 != null && value2.intValue() > -999900) {
                        elev2 = value2.intValue() / 100.0;
                    } else {
                        elev2 = 0.0;
                    }
                    if (elev2 > best) {
                        best = elev2;
                    }
                    double y3 = coarse.lon + 1.0 / (256 / blockSize);
                    Integer value3 = app.demMap.getElevation(coarse.lat, y3, 10);
                    double elev3;
                    if (value3 != null && value3.intValue() > -999900) {
                        elev3 = value3.intValue() / 100.0;
                    } else {
                        elev3 = 0.0;
                    }
                    if (elev3 > best) {
                        best = elev3;
                    }
                    int cornerStep = blockSize;
                    double x4 = coarse.lat + 1.0 / (256 / cornerStep);
                    double y4 = coarse.lon + 1.0 / (256 / cornerStep);
                    Integer value4 = app.demMap.getElevation(x4, y4, 10);
                    double elev4;
                    if (value4 != null && value4.intValue() > -999900) {
                        elev4 = value4.intValue() / 100.0;
                    } else {
                        elev4 = 0.0;
                    }
                    double result = elev4 > best ? elev4 : best;
                    callback.onResult(result);
                    return Boolean.TRUE;
                }
            };
            app.demMap.postToMain(afterLoad);
        }
    }

    /**
     * Requests every candidate tile not yet held at zoom 10, issuing no new requests once
     * cancelled, then posts onLoaded through demMap.postToMain. The shared one-element counters
     * let the callbacks report done / requested to setVolume. With an empty candidate list nothing
     * is posted, so onLoaded never runs.
     */
    void preloadTiles(ValueProvider<Boolean> onLoaded) {
        final int[] requested = {0};
        final int[] done = {0};
        if (candidateBlocks.size() > 0) {
            for (int i = 0; i < candidateBlocks.size(); i++) {
                if (!cancelled && !app.demMap.hasTile(candidateBlocks.get(i).first, candidateBlocks.get(i).second, 10)) {
                    ValueProvider<Boolean> onRequest = new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            requested[0]++;
                            return Boolean.TRUE;
                        }
                    };
                    ValueProvider<Boolean> onDone = new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            done[0]++;
                            if (requested[0] != 0 && progressListener != null) {
                                progressListener.setVolume((float) done[0] / requested[0]);
                            }
                            return Boolean.TRUE;
                        }
                    };
                    ValueProvider<Boolean> isCancelled = new ValueProvider<Boolean>() {
                        @Override
                        public Boolean get() {
                            // Passed to fetchTile so the loader can query the cancel flag after the
                            // request is issued.
                            return cancelled;
                        }
                    };
                    app.demMap.fetchTile(candidateBlocks.get(i).first, candidateBlocks.get(i).second, 10, onRequest, onDone, null, isCancelled);
                }
            }
            if (onLoaded != null) {
                app.demMap.postToMain(onLoaded);
            }
        }
    }
}
