/*
 * Draws a cross-section graph of altitude, or of track speed, against distance, time of day or
 * elapsed time. It can add building outlines, a line-of-sight profile, a statistics panel, a touch
 * marker with an info bubble, and a timed playback that moves the map along a track. Callers load
 * data with setupData, setTrackData, setupBuildingData and setupProfileTrack, then resetLayout
 * derives axis ranges and tick steps through computeRanges, computeTicks and adjustZoom, in that
 * order. onDraw renders the graph and panel into cacheBitmap only when needsRedraw is set or the
 * view size drifts, and paints the pin, circle and bubble over that bitmap on every frame. Touch,
 * pinch and playback report through the MapControlCallbacks listener, and java.util.Timer tasks
 * hop to the main looper before they touch view state.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the listener of the ScaleGestureDetector built in initView, so every
 * two-finger gesture ends in onScale rather than in the single-touch handlers.
 */
public class SectionView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Background looper thread. init creates it, and onAttachedToWindow creates it again after
     * onDetachedFromWindow has quit it and set it to null. startPlay posts its track-loading work
     * here, and both posts run in order on this one thread.
     */
    private HandlerThread handlerThread;
    private Handler workerHandler;
    private ScaleGestureDetector scaleDetector;
    /**
     * Colour array and stop positions from updateRenderStyle. They feed the LinearGradient behind
     * altitude graphs, and ints[0] or ints[1] serve as the solid fill when the gradient is off.
     */
    private FileNames.ArrayPair renderStyle;
    /**
     * Size chosen by measureView. onDraw compares canvasRect with these two values and forces a
     * cache rebuild when either side differs by more than 10 px.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Receives viewport, zoom, selection and running-state calls. It stays null until setListener,
     * and clearData, stopPlay and the touch handlers call it without a null check, so it must be
     * set first.
     */
    private MapControlCallbacks listener = null;
    MenuBottomBar bottomBar = null;
    MenuBar menuBar = null;
    SectionBottomView bottomView = null;
    MapTrackController mapTrack = null;
    PhotoPlayView photoView = null;
    TrackStore trackAnalyzer = null;
    HotTrackController playbackHelper = null;
    private UnitFormatter unitFormatter = UnitFormatter.getInstance();
    View emptyView = null;
    GeoCalculator geoMath = new GeoCalculator();
    double piValue = Math.PI;
    /**
     * Multiplier in the head-room formula of drawGraph. computeTicks sets it to 5 in play mode and
     * 4 otherwise, so play graphs reserve more space above the top line.
     */
    int gridDivisions = 4;
    /**
     * Candidate tick spacings in a 1-2-5 progression. computeTicks scans them from the largest
     * down and keeps the first that still yields at least viewScale*3 ticks. The values are metres
     * on a metric axis and whole converted units otherwise.
     */
    int[] distanceSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000,
            500000, 1000000, 2000000, 5000000};
    /**
     * Same progression for the altitude axis, applied to the span in display units. computeTicks
     * also reuses this array to choose the speed step.
     */
    int[] altitudeSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000,
            500000, 1000000, 2000000, 5000000};
    /**
     * Tick spacings in seconds, rising through minute, hour and day multiples. They are shared by
     * the time-of-day axis (timeStep) and the elapsed-time axis (durationStep).
     */
    int[] durationSteps = {1, 2, 5, 10, 20, 30, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 18000, 36000, 86400,
            172800, 259200, 345600};
    /**
     * Vertical exaggeration factors picked by ratioIndex in adjustZoom. A larger factor fits fewer
     * metres of altitude into the plot height, which stretches the relief.
     */
    double[] ratioFactors = {0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0};
    /**
     * When true, renderCache skips the info panel, and drawInfoPanel no longer hides itself behind
     * the bubble. startPlay saves the old value into savedSuspended and forces true, and stopPlay
     * restores it.
     */
    boolean suspended = false;
    /**
     * Info-only mode. The graph is skipped, the panel fills the whole view with larger text and
     * area rows, and onDraw draws no touch circle.
     */
    boolean infoOnly = false;
    /**
     * When set, section samples of type 0 are kept out of pixelIndex, so taps cannot select them,
     * though the profile line is still drawn.
     */
    boolean hideProfile = false;
    boolean playMode = false;
    /**
     * Suppresses the background gradient and replaces the download progress text with a fixed
     * message centred at the bottom of the plot.
     */
    boolean limitOverflow = false;
    boolean downloading = false;
    boolean touchedMarker = false;
    boolean slopeInfo = false;
    boolean profileMode = false;
    boolean hasHover = false;
    /**
     * Hover sample from setMarkerInfo. A negative first field, such as the initial -9999, means
     * there is none, and drawGraph checks first >= 0 before drawing the marker.
     */
    FileNames.MixedRecord hoverSample = new FileNames.MixedRecord(-9999.0, 0, 0.0, 0.0, 0, 0);
    /**
     * Result of computeBuildings. highlightPoint is in data units: metres along x and centimetres
     * above minY along y.
     */
    boolean highlighted = false;
    PointF highlightPoint = new PointF(0.0F, 0.0F);
    int selectedIndex = -1;
    /**
     * Axis selector. Types 0 and 1 put distance on x, 2 and 3 time of day, 4 and 5 elapsed
     * seconds. Even types plot altitude and odd types plot speed. Only type 0 draws buildings,
     * segment separators and the touch circle at its real x.
     */
    int graphType = 0;
    /**
     * Altitude axis bounds in centimetres. They are raw after computeRanges, snapped to whole
     * altitudeStep multiples by computeTicks, and raised again for head room by drawGraph.
     */
    int minY = 0;
    int maxY = 0;
    /**
     * Left end of the distance range. computeRanges always resets it to 0, and the panel and
     * profile curves still measure from it.
     */
    int startIndex = 0;
    /**
     * Farthest distance in whole metres across all loaded samples. computeTicks raises a 0 to 1 so
     * the x scale and tick loops never divide by zero.
     */
    int maxDistance = 0;
    /**
     * Same farthest distance without rounding. The panel uses it for ranges under 100 m, where one
     * decimal is shown.
     */
    double sectionLength = 0.0;
    /**
     * Despite the names, minDistance and maxDistanceTick hold the speed axis range in units of
     * speed*3600. The labels divide these by 1000 and show them as km/h.
     */
    int minDistance = 0;
    int maxDistanceTick = 0;
    /**
     * Time-of-day axis range in epoch seconds, from the first and last track points in play mode.
     */
    int minTime = 0;
    int maxTime = 0;
    /**
     * Elapsed-time axis range in seconds, taken from altitudeSamples.second. minIndex is always 0.
     */
    int minIndex = 0;
    int maxIndex = 0;
    /**
     * Tick spacing per axis from computeTicks. Each one is clamped to at least 1, because the grid
     * loops add it and the head-room code divides by it.
     */
    int altitudeStep = 0;
    int speedStep = 0;
    int distanceStep = 0;
    int timeStep = 0;
    int durationStep = 0;
    double zoomLevel = 1.0;
    /**
     * Index of the playback pin into trackPoints and altitudeSamples. setPlayMode sets 0 on entry
     * and -1 on exit.
     */
    int markerIndex = -1;
    /**
     * Index into sectionSamples for the red touch circle. It is -1 in play mode, so drawTouchPoint
     * draws nothing then.
     */
    int touchedIndex = 0;
    /**
     * Horizontal zoom from the pinch gesture. measureView widens the view by it when it is above
     * 1, and computeTicks asks for viewScale*3 ticks, so labels get denser as the graph widens.
     */
    double viewScale = 1.0;
    /**
     * Layout state. A value of 1 gives the full-height layout and a 48 px marker size, and stops
     * setTouchedMarker from moving the map.
     */
    int viewStatus = 0;
    /**
     * Statistics shown in the panel. The min and max altitude are in metres, and altitudeDiff
     * stays in centimetres until the panel divides it by 100.
     */
    double minAltitude = 0.0;
    double maxAltitude = 0.0;
    double totalLength = 0.0;
    double altitudeDiff = 0.0;
    double bearing = 0.0;
    double slopeAngle = 0.0;
    double endSlope = 0.0;
    double accumulatedUp = 0.0;
    double accumulatedDown = 0.0;
    double totalDistance = 0.0;
    /**
     * Set when setTrackData received statistics from trackAnalyzer. computeStatistics then leaves
     * the accumulated climb, descent and length alone. Only resetState clears it.
     */
    boolean statsReady = false;
    long totalTime = 0L;
    long totalSeconds = 0L;
    double maxSpeed = 0.0;
    double minSpeed = 0.0;
    double averageSpeed = 0.0;
    double area = 0.0;
    /**
     * Five-second hide timer for the bubble. Its task is compared with bubbleTask so that a task
     * from an older timer cannot cancel a newer one. Both fields are changed only inside
     * synchronized (this).
     */
    private Timer bubbleTimer = null;
    private BubbleHideTask bubbleTask = null;
    double bubbleWidth = 150.0;
    double bubbleHeight = 50.0;
    /**
     * Plot area in pixels. drawGraph rebuilds it each time, and the touch code and the bubble
     * placement read the last value.
     */
    RectF plotRect = new RectF();
    /**
     * Pixels per data unit on each axis, set by drawGraph. adjustZoom also sets xScale while it
     * computes the ratio range.
     */
    float xScale = 0.0F;
    float yScale = 0.0F;
    /**
     * Full view rectangle at the last drawGraph. onDraw compares it with viewWidth and viewHeight
     * to detect a size change.
     */
    RectF canvasRect = new RectF();
    /**
     * Scratch holder that lets one expression read a colour resource once and split it into red,
     * green and blue.
     */
    int colorScratch;
    int backColor = Color.argb(255, Color.red(colorScratch = getResources().getColor(R.color.superDialogBack)),
            Color.green(colorScratch), Color.blue(colorScratch));
    /**
     * Section samples from setupData. first is distance in metres, second is altitude in
     * centimetres, third and fourth are the coordinates given to setViewport and geoMath, fifth
     * groups samples into runs, and sixth is the altitude the bubble shows.
     */
    ArrayList<FileNames.MixedRecord> sectionSamples = new ArrayList<>();
    /**
     * Track samples kept index-parallel with trackPoints, because the drawing loops read
     * trackPoints.get(i) while iterating this list. first is distance, second elapsed seconds,
     * third altitude in centimetres, fourth and fifth coordinates, and sixth the index drawMarker
     * looks for.
     */
    ArrayList<FileNames.LongMixedRecord> altitudeSamples = new ArrayList<>();
    /**
     * Track points copied in setTrackData. time is in epoch milliseconds. Bit 1 of flags opens a
     * shaded range, and bit 2 closes a range and ends a line segment.
     */
    ArrayList<TrackPoint> trackPoints = new ArrayList<>();
    /**
     * Ground samples of the line of sight. Every use adds observerHeight, converted to
     * centimetres, on top of the altitude.
     */
    ArrayList<FileNames.MixedRecord> profileSamples = new ArrayList<>();
    /**
     * Building points. first is distance, second roof altitude, sixth base altitude, and seventh a
     * category that picks the fill colour. Consecutive points with equal fifth values form one
     * outline.
     */
    ArrayList<FileNames.ExtendedMixedRecord> buildingSamples = new ArrayList<>();
    /**
     * False when the track has no usable times. computeRanges then switches time axes to distance,
     * and the panel swaps the duration label.
     */
    boolean timeBased = true;
    boolean ratioEnabled = false;
    boolean touchEnabled = true;
    boolean gridHidden = false;
    int ratioIndex = -1;
    /**
     * Maps an x pixel to a sample index. drawGraph rebuilds it, from section samples and in play
     * mode from track points, and findMarkerIndexAt reads it for taps and drags.
     */
    SparseIntArray pixelIndex = new SparseIntArray();
    int downloadTotal = 0;
    int downloadDone = 0;
    Bitmap cacheBitmap = null;
    /**
     * Set by invalidateView(true) and by a size drift. onDraw clears it after each frame.
     */
    boolean needsRedraw = true;
    private Context context = null;
    private MapControl mapControl = null;
    private IconProvider iconProvider = null;
    private SettingsStore displaySettings = null;
    private PaletteManager paletteManager = null;
    private UserActivity userActivity = null;
    /**
     * Rectangle of the last drawn bubble. It serves as the tap target that toggles pinning, as the
     * area the panel avoids, and as the previous position for easing. An empty rect turns the
     * easing off.
     */
    private RectF infoRect = new RectF();
    /**
     * Set by BubbleHideTask to hide the bubble for one frame. onDraw clears it at the end of every
     * frame.
     */
    private boolean bubbleSuppressed = false;
    /**
     * Marker size, switched between 24 and 48 px by setSectionViewStatus.
     */
    private float markerSize = 24.0F;
    private Bitmap markerIcon = null;
    private FileNames.LatLon markerAnchor = null;
    /**
     * Where the pin or circle was last drawn. onTouchDown starts a drag when a press lands within
     * 20 dp of it.
     */
    private PointF lastMarkerPoint = new PointF();
    private PointF touchAnchor = new PointF();
    private boolean draggingMarker = false;
    private boolean longPressPending = false;
    private boolean draggingPlot = false;
    private Timer playTimer = null;
    private PlayTimerTask playTask = null;
    /**
     * Playback clock in scaled milliseconds: track epoch time multiplied by playScale, advanced by
     * playStepMs on each tick. It is absolute, so with playScale 0.01 a point at 1,000,000 ms sits
     * at 10,000 on this clock.
     */
    private long playElapsed = 0L;
    /**
     * Default playback window. startPlay replaces it with the idleTimeoutMs setting.
     */
    private long playWindowMs = 120000L;
    /**
     * Clock advance and timer period per playback tick.
     */
    private long playStepMs = 100L;
    /**
     * Ratio of playWindowMs to the track span, capped at 1. A two-hour span of 7,200,000 ms with
     * the 120,000 ms default window gives 1/60.
     */
    private double playScale = 1.0;
    private boolean savedSuspended = false;
    private boolean playing = false;
    /**
     * Set by syncPlayPosition when the marker is moved. The photo callback then resumes at the
     * normal period without stepping the clock back.
     */
    private boolean seekPending = false;
    /**
     * Moment the last photo callback finished. A callback less than 1000 ms later passes 1 as the
     * recent flag to showPhoto.
     */
    private long lastPlayCheck = new Date().getTime();
    /**
     * Zoom value at gesture start. applyScale passes it with the new factor to setCenter.
     */
    private double scaleBase = 1.0;
    /**
     * Press time and position of a possible long press. It fires after 600 ms with less than 10 px
     * of movement on either axis.
     */
    private long pressTime = new Date().getTime();
    private PointF pressPoint = new PointF();
    private int labelSize = 16;

    /**
     * Layout inflation constructor. It runs init, which skips all app wiring in the editor
     * preview.
     */
    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returns every graph field to its default and then calls clearData, which also stops playback
     * and empties every sample list. The listener must already be set, because clearData calls it.
     */
    void resetState() {
        suspended = false;
        hideProfile = false;
        playMode = false;
        limitOverflow = false;
        downloading = false;
        touchedMarker = false;
        slopeInfo = false;
        profileMode = false;
        hasHover = false;
        hoverSample = new FileNames.MixedRecord(-9999.0, 0, 0.0, 0.0, 0, 0);
        highlighted = false;
        highlightPoint = new PointF(0.0F, 0.0F);
        selectedIndex = -1;
        graphType = 0;
        minY = 0;
        maxY = 0;
        startIndex = 0;
        maxDistance = 0;
        minDistance = 0;
        maxDistanceTick = 0;
        minTime = 0;
        maxTime = 0;
        minIndex = 0;
        maxIndex = 0;
        altitudeStep = 0;
        speedStep = 0;
        distanceStep = 0;
        timeStep = 0;
        durationStep = 0;
        zoomLevel = 1.0;
        markerIndex = -1;
        touchedIndex = 0;
        viewScale = 1.0;
        viewStatus = 0;
        minAltitude = 0.0;
        maxAltitude = 0.0;
        totalLength = 0.0;
        altitudeDiff = 0.0;
        bearing = 0.0;
        slopeAngle = 0.0;
        endSlope = 0.0;
        accumulatedUp = 0.0;
        accumulatedDown = 0.0;
        statsReady = false;
        totalTime = 0L;
        totalSeconds = 0L;
        maxSpeed = 0.0;
        minSpeed = 0.0;
        averageSpeed = 0.0;
        area = 0.0;
        bubbleWidth = 150.0;
        bubbleHeight = 50.0;
        plotRect = new RectF();
        xScale = 0.0F;
        yScale = 0.0F;
        canvasRect = new RectF();
        timeBased = true;
        ratioEnabled = false;
        ratioIndex = -1;
        downloadTotal = 0;
        downloadDone = 0;
        clearData();
    }

    /**
     * Looks for the first place where the line of sight crosses a building outline. It sets
     * highlighted and highlightPoint when a crossing exists. Coordinates stay in data units:
     * distance on x, centimetres above minY on y. drawGraph scales highlightPoint.y without
     * subtracting minY again. A pass reads the sample after the current one only when that sample
     * exists.
     */
    void computeBuildings() {
        // Declared outside the loop because the sight-line pass runs once, after the last outline.
        int profileIndex = 0;
        this.highlighted = false;
        // Only altitude-over-distance graphs in profile mode with buildings are tested. Otherwise
        // highlighted stays false.
        if (this.profileMode && this.buildingSamples.size() > 0 && this.graphType == 0) {
            StrokePath strokePath = new StrokePath();
            int index = 0;
            while (true) {
                // buildings are stored as point pairs sharing an id, or as single points
                int pairIndex = index + 1;
                // Example: with fifth values 7, 7, 9, the first pass joins samples 0 and 1 and
                // moves to 2. Sample 2 has no partner, so pairIndex falls back to 2 itself, giving
                // a zero-width outline, and nextIndex becomes 3, which ends the loop.
                int nextIndex;
                if (pairIndex < this.buildingSamples.size()
                        && this.buildingSamples.get(index).fifth == this.buildingSamples.get(pairIndex).fifth) {
                    nextIndex = index + 2;
                } else {
                    nextIndex = pairIndex;
                    pairIndex = index;
                }
                float startX = (float) this.buildingSamples.get(index).first;
                float endX = (float) this.buildingSamples.get(pairIndex).first;
                int startBase = this.buildingSamples.get(index).sixth;
                // Values at or below -999900 are replaced with 0 before use, in this and the three
                // checks below.
                if (startBase <= -999900) {
                    startBase = 0;
                }
                float bottomY = startBase - this.minY;
                int startTop = this.buildingSamples.get(index).second;
                if (startTop <= -999900) {
                    startTop = 0;
                }
                float startTopY = startTop - this.minY;
                int endTop = this.buildingSamples.get(pairIndex).second;
                if (endTop <= -999900) {
                    endTop = 0;
                }
                float endTopY = endTop - this.minY;
                int endBase = this.buildingSamples.get(pairIndex).sixth;
                if (endBase <= -999900) {
                    endBase = 0;
                }
                float endBaseY = endBase - this.minY;
                // The floor of the outline is the higher of the two base values. Each outline goes
                // up the start edge, across the roof and down the end edge, and its floor is left
                // open.
                if (!(bottomY > endBaseY)) {
                    bottomY = endBaseY;
                }
                strokePath.moveTo(startX, bottomY);
                strokePath.lineToSecondary(startX, startTopY);
                strokePath.lineToSecondary(endX, endTopY);
                strokePath.lineToSecondary(endX, bottomY);
                // The loop ends once nextIndex passes the last sample. Only then is the sight
                // line built and intersected with all outlines collected so far.
                if (nextIndex >= this.buildingSamples.size()) {
                    // The sight line is the ground altitude plus observerHeight in centimetres,
                    // relative to minY, which matches the units of the outlines.
                    for (; profileIndex < this.profileSamples.size(); profileIndex++) {
                        float x = (float) this.profileSamples.get(profileIndex).first;
                        float y = (float) ((double) (this.profileSamples.get(profileIndex).second
                                + (int) (displaySettings.observerHeight * 100.0)) - this.minY);
                        if (profileIndex == 0) {
                            strokePath.jumpTo(x, y);
                        } else {
                            strokePath.lineToPrimary(x, y);
                        }
                    }
                    FileNames.PointResult result = strokePath.findIntersection();
                    if (result.success) {
                        this.highlighted = true;
                        this.highlightPoint = result.point;
                    }
                    return;
                }
                index = nextIndex;
            }
        }
    }

    /**
     * Copies the cached graph to the canvas at the origin. Nothing is drawn before the first
     * renderCache.
     */
    void drawCache(Canvas canvas) {
        Paint paint = new Paint();
        Bitmap bitmap = this.cacheBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        }
    }

    /**
     * Paints the static graph into the cache canvas in layers: background, gradient, profile fill,
     * buildings, separators, play ranges, minor grid, major ticks and labels, track line and
     * icons, sight line, hover marker, and status text. It also rebuilds pixelIndex, sets xScale
     * and yScale, and raises maxY or maxDistanceTick for head room. The returned rect is plot
     * left, top and width, with a height that covers the plot plus one x-label row. renderCache
     * hands that rect to drawInfoPanel.
     */
    RectF drawGraph(Canvas canvas) {
        Paint paint = new Paint();
        int trackFillColor = Color.argb(178, 74, 115, 254);
        int rangeFillColor = Color.argb(51, 74, 115, 254);
        int backgroundColor = Color.argb(255,
                Color.red(colorScratch = getResources().getColor(R.color.superDialogBack)),
                Color.green(colorScratch), Color.blue(colorScratch));
        int skyColor = Color.argb(255, Color.red(colorScratch), Color.green(colorScratch), Color.blue(colorScratch));
        int gridColor = Color.argb(32,
                Color.red(colorScratch = getResources().getColor(R.color.superTextGraph)), Color.green(colorScratch),
                Color.blue(colorScratch));
        int axisTextColor = Color.argb(255, Color.red(colorScratch), Color.green(colorScratch), Color.blue(colorScratch));
        int messageColor = Color.argb(255, Color.red(colorScratch), Color.green(colorScratch), Color.blue(colorScratch));
        int separatorColor = Color.argb(128, 255, 255, 255);
        Color.argb(127, 255, 10, 10);
        int trackColor = Color.argb(255, 255, 0, 0);
        int trackAltColor = Color.argb(255, 255, 128, 128);
        // Text sizes are in dp and multiplied by density. 12 dp on a 2.75 density screen is 33 px.
        float density = getResources().getDisplayMetrics().density;
        float textSize = density * 12.0F;
        Typeface typeface = Typeface.DEFAULT;
        // Tick labels for time axes use the device time zone, so they show local clock times.
        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getDefault());
        this.canvasRect = FileNames.makeRectF(0.0F, 0.0F, getWidth(), getHeight());
        // A sample string fixes the margins. For text 40 px wide and 15 px tall on a 1080 by 600
        // view, the left margin is 60 and the right 13. The plot starts 15 px down, is 1007 px
        // wide, and is 600 - (15 + 22) = 563 px tall.
        FileNames.Bounds sampleSize = FileNames.measureTextWithFont(paint, "8888m", typeface, textSize);
        FileNames.Bounds tickSize = FileNames.measureTextWithFont(paint, "8888m", typeface, textSize);
        int sampleWidth = sampleSize.width;
        int leftMargin = sampleWidth * 3 / 2;
        int rightMargin = sampleWidth / 3;
        int sampleHeight = sampleSize.height;
        this.plotRect = FileNames.makeRectF(leftMargin + 0, sampleHeight + 0, getWidth() - (leftMargin + rightMargin),
                getHeight() - (sampleHeight + (int) (sampleHeight * 1.5)));
        // Adds head room above the top line so the top tick label fits. Example: an altitude span
        // of 60,000 cm with a 10,000 step gives 7 lines, 563/7 = 80 px per line, and 15*4/80 = 0,
        // so one extra step is added. renderCache recomputes the ranges after drawing, so this
        // growth does not pile up across rebuilds.
        int rangeType = this.graphType;
        if (rangeType != 0 && rangeType != 2 && rangeType != 4) {
            if (rangeType == 1 || rangeType == 3 || rangeType == 5) {
                if (this.speedStep == 0) {
                    this.speedStep = 1;
                }
                int lines = (this.maxDistanceTick - this.minDistance) / this.speedStep + 1;
                int extra = tickSize.height * this.gridDivisions / (int) (this.plotRect.height() / lines) + 1;
                this.maxDistanceTick += this.speedStep * extra;
            }
        } else if (this.ratioIndex == -1) {
            // The altitude head room is skipped when a ratio is chosen, because adjustZoom fixes
            // maxY from the exaggeration instead.
            if (this.altitudeStep == 0) {
                this.altitudeStep = 1;
            }
            int lines = (this.maxY - this.minY) / this.altitudeStep + 1;
            int extra = tickSize.height * this.gridDivisions / (int) (this.plotRect.height() / lines) + 1;
            this.maxY += this.altitudeStep * extra;
        }
        // The distance axis always starts at 0, the time axis at minTime and the elapsed axis at
        // minIndex. A zero-width range falls back to a scale of 1 instead of dividing by zero.
        int xType = this.graphType;
        if (xType == 0 || xType == 1) {
            if (this.maxDistance == 0) {
                this.xScale = 1.0F;
            } else {
                this.xScale = this.plotRect.width() / this.maxDistance;
            }
        } else if (xType == 2 || xType == 3) {
            if (this.maxTime == this.minTime) {
                this.xScale = 1.0F;
            } else {
                this.xScale = this.plotRect.width() / (this.maxTime - this.minTime);
            }
        } else if (xType == 4 || xType == 5) {
            if (this.maxIndex == this.minIndex) {
                this.xScale = 1.0F;
            } else {
                this.xScale = this.plotRect.width() / (this.maxIndex - this.minIndex);
            }
        }
        int yType = this.graphType;
        if (yType == 0 || yType == 2 || yType == 4) {
            if (this.maxY == this.minY) {
                this.yScale = 1.0F;
            } else {
                this.yScale = this.plotRect.height() / (this.maxY - this.minY);
            }
        } else if (yType == 1 || yType == 3 || yType == 5) {
            if (this.maxDistanceTick == this.minDistance) {
                this.yScale = 1.0F;
            } else {
                this.yScale = this.plotRect.height() / (this.maxDistanceTick - this.minDistance);
            }
        }
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(backgroundColor);
        canvas.drawRect(this.canvasRect, paint);
        // The gradient covers the whole plot only for altitude types with gradients enabled
        // outside profile mode. The profile fill below then masks the part above the ground line
        // with the background colour.
        if (!this.limitOverflow) {
            int type = this.graphType;
            if ((type == 0 || type == 2 || type == 4) && displaySettings.gradientEnabled && !this.profileMode) {
                PointF gradientTop = new PointF(0.0F, this.plotRect.top);
                PointF gradientBottom = new PointF(0.0F, this.plotRect.top + this.plotRect.height());
                LinearGradient gradient = new LinearGradient(gradientTop.x, gradientTop.y, gradientBottom.x,
                        gradientBottom.y, this.renderStyle.ints, this.renderStyle.floats, Shader.TileMode.CLAMP);
                paint.setDither(true);
                paint.setShader(gradient);
                canvas.drawRect(this.plotRect, paint);
                paint.reset();
            }
        }
        // Cleared on every render so taps never resolve to samples from an earlier layout.
        this.pixelIndex.clear();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.0F);
        Path path = new Path();
        if (this.sectionSamples.size() > 0) {
            int type = this.graphType;
            if (type == 0 || type == 2 || type == 4) {
                int lastX2 = -1;
                for (int i = 0; i < this.sectionSamples.size(); i++) {
                    float x;
                    // For type 0 x comes from the sample's distance. For types 2 and 4 the
                    // sample's fifth field indexes trackPoints, giving the time-of-day x, or
                    // altitudeSamples, giving the elapsed x.
                    if (this.graphType == 0) {
                        float offset = (float) (this.sectionSamples.get(i).first * this.xScale);
                        float left = this.plotRect.left;
                        x = offset + left;
                        if (!this.hideProfile) {
                            // Example: with the previous drawn sample at x 100 and this one at
                            // 110, half is 5, so pixels 105 through 115 map to this sample,
                            // clamped to the plot. The next sample overwrites the pixels beyond
                            // its own midpoint.
                            if (lastX2 != -1) {
                                // map every pixel between the previous and this sample to the nearer sample
                                int current = (int) x;
                                int previous = lastX2 / 2;
                                int half = (current - previous) / 2;
                                int from = half + previous;
                                int to = half + current;
                                if (from < (int) left) {
                                    from = (int) left;
                                }
                                if (to > (int) (left + this.plotRect.width())) {
                                    to = (int) (this.plotRect.left + this.plotRect.width());
                                }
                                if (from < to) {
                                    for (; from <= to; from++) {
                                        this.pixelIndex.put(from, i);
                                    }
                                }
                            }
                            this.pixelIndex.put((int) x, i);
                        }
                    } else {
                        int trackIndex = this.sectionSamples.get(i).fifth;
                        if (trackIndex >= 0 && trackIndex < this.trackPoints.size()) {
                            int pointType = this.graphType;
                            if (pointType != 0 && pointType != 2) {
                                if (pointType != 4 || trackIndex < 0 || trackIndex >= this.altitudeSamples.size()) {
                                    x = 0.0F;
                                } else {
                                    float elapsed = this.altitudeSamples.get(trackIndex).second;
                                    x = elapsed * this.xScale + this.plotRect.left;
                                }
                            } else {
                                // Epoch milliseconds are turned into seconds and kept only when
                                // they fit an int, otherwise 0. minTime is then subtracted to
                                // place the point on the axis.
                                float seconds = (this.trackPoints.get(trackIndex).time / 1000L >= 0L
                                        && this.trackPoints.get(trackIndex).time / 1000L <= 2147483647L
                                        ? (int) (this.trackPoints.get(trackIndex).time / 1000L) : 0) - this.minTime;
                                x = seconds * this.xScale + this.plotRect.left;
                            }
                        } else {
                            x = 0.0F;
                        }
                        if (!this.hideProfile) {
                            this.pixelIndex.put((int) x, i);
                        }
                    }
                    // Skips a sample that falls on the same half pixel as the last drawn point,
                    // thinning dense data. x values 50.2 and 50.4 both give 100, so the second is
                    // skipped.
                    if (lastX2 != (int) (x * 2.0)) {
                        int altitude = this.sectionSamples.get(i).second;
                        if (altitude <= -999900) {
                            altitude = 0;
                        }
                        // Screen y grows downward, so the altitude above minY is subtracted from
                        // the plot bottom. An altitude at or below -999900 is plotted as 0.
                        float y = this.plotRect.top + this.plotRect.height() - (altitude - this.minY) * this.yScale;
                        if (i == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                        lastX2 = (int) (x * 2.0F);
                    }
                }
                // Profile mode closes the line down to the plot bottom and fills below it with the
                // track fill colour. The closing edge uses sample 0's raw altitude.
                if (this.profileMode) {
                    path.lineTo(this.plotRect.left + this.plotRect.width(), this.plotRect.top + this.plotRect.height());
                    path.lineTo(this.plotRect.left, this.plotRect.top + this.plotRect.height());
                    path.lineTo(this.plotRect.left, this.plotRect.top + this.plotRect.height()
                            - (this.sectionSamples.get(0).second - this.minY) * this.yScale);
                    path.close();
                    paint.setColor(trackFillColor);
                } else if (displaySettings.gradientEnabled) {
                    path.lineTo(this.plotRect.left + this.plotRect.width(), this.plotRect.top);
                    path.lineTo(this.plotRect.left, this.plotRect.top);
                    path.lineTo(this.plotRect.left, this.plotRect.top + this.plotRect.height()
                            - (this.sectionSamples.get(0).second - this.minY) * this.yScale);
                    path.close();
                    paint.setColor(skyColor);
                } else {
                    path.lineTo(this.plotRect.left + this.plotRect.width(), this.plotRect.top + this.plotRect.height());
                    path.lineTo(this.plotRect.left, this.plotRect.top + this.plotRect.height());
                    path.lineTo(this.plotRect.left, this.plotRect.top + this.plotRect.height()
                            - (this.sectionSamples.get(0).second - this.minY) * this.yScale);
                    path.close();
                    paint.setColor(displaySettings.colorMode == 0 ? this.renderStyle.ints[0] : this.renderStyle.ints[1]);
                }
                canvas.drawPath(path, paint);
                path.reset();
            }
        }
        paint.setStrokeWidth(1.0F);
        path.reset();
        // Same pairing walk as computeBuildings, but in pixels. Each outline is filled by its
        // seventh category and then stroked with the edge colour. Categories 0 to 5 and 11 to 15
        // have their own colours, and any other value uses the neutral fill.
        if (this.buildingSamples.size() > 0 && this.graphType == 0) {
            int colorNeutralFill = Color.argb(204, 224, 224, 224);
            int colorEdge = Color.argb(255, 64, 64, 80);
            int colorPrimary = Color.argb(204, 161, 214, 209);
            int colorRes = Color.argb(204, 48, 152, 217);
            int colorGreenBuilding = Color.argb(204, 179, 242, 133);
            int colorSunshine = Color.argb(204, 242, 134, 39);
            int colorFire = Color.argb(204, 217, 59, 59);
            int colorStreet = Color.argb(204, 0, 67, 88);
            int colorNature = Color.argb(204, 31, 138, 112);
            int colorDense = Color.argb(204, 190, 216, 57);
            int colorTransit = Color.argb(204, 242, 159, 5);
            int colorRoad = Color.argb(204, 242, 5, 5);
            int idxA = 0;
            while (true) {
                int idxB = idxA + 1;
                int nextIdx;
                if (idxB < this.buildingSamples.size()
                        && this.buildingSamples.get(idxA).fifth == this.buildingSamples.get(idxB).fifth) {
                    nextIdx = idxA + 2;
                } else {
                    nextIdx = idxB;
                    idxB = idxA;
                }
                float startX = (float) (this.buildingSamples.get(idxA).first * this.xScale) + this.plotRect.left;
                float endX = (float) (this.buildingSamples.get(idxB).first * this.xScale) + this.plotRect.left;
                int baseAlt = this.buildingSamples.get(idxA).sixth;
                if (baseAlt <= -999900) {
                    baseAlt = 0;
                }
                float bottomY = this.plotRect.top + this.plotRect.height() - (baseAlt - this.minY) * this.yScale;
                int topA = this.buildingSamples.get(idxA).second;
                if (topA <= -999900) {
                    topA = 0;
                }
                float topStartY = this.plotRect.top + this.plotRect.height() - (topA - this.minY) * this.yScale;
                int topB = this.buildingSamples.get(idxB).second;
                if (topB <= -999900) {
                    topB = 0;
                }
                float topEndY = this.plotRect.top + this.plotRect.height() - (topB - this.minY) * this.yScale;
                int baseB = this.buildingSamples.get(idxB).sixth;
                if (baseB <= -999900) {
                    baseB = 0;
                }
                float baseEndY = this.plotRect.top + this.plotRect.height() - (baseB - this.minY) * this.yScale;
                // In screen space the larger y is lower, so the floor drops to the lower of the
                // two bases. In data units that is the higher base value, the same choice
                // computeBuildings makes.
                if (!(bottomY > baseEndY)) {
                    bottomY = baseEndY;
                }
                path.moveTo(startX, bottomY);
                path.lineTo(startX, topStartY);
                path.lineTo(endX, topEndY);
                path.lineTo(endX, bottomY);
                switch (this.buildingSamples.get(idxA).seventh) {
                    case 0:
                        paint.setColor(colorNeutralFill);
                        break;
                    case 1:
                        paint.setColor(colorPrimary);
                        break;
                    case 2:
                        paint.setColor(colorRes);
                        break;
                    case 3:
                        paint.setColor(colorGreenBuilding);
                        break;
                    case 4:
                        paint.setColor(colorSunshine);
                        break;
                    case 5:
                        paint.setColor(colorFire);
                        break;
                    case 11:
                        paint.setColor(colorStreet);
                        break;
                    case 12:
                        paint.setColor(colorNature);
                        break;
                    case 13:
                        paint.setColor(colorDense);
                        break;
                    case 14:
                        paint.setColor(colorTransit);
                        break;
                    case 15:
                        paint.setColor(colorRoad);
                        break;
                    default:
                        paint.setColor(colorNeutralFill);
                        break;
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                paint.setColor(colorEdge);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
                path.reset();
                if (nextIdx >= this.buildingSamples.size()) {
                    break;
                }
                idxA = nextIdx;
            }
        }
        // Draws a thin vertical line from the ground down to the plot bottom wherever the fifth
        // field changes between neighbouring samples. A missing altitude is drawn at minY, which
        // gives a line of zero height.
        if (!this.hideProfile && this.graphType == 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 0.5F);
            if (this.sectionSamples.size() > 1) {
                for (int i = 1; i < this.sectionSamples.size(); i++) {
                    if (this.sectionSamples.get(i).fifth != this.sectionSamples.get(i - 1).fifth) {
                        float x = (float) (this.sectionSamples.get(i).first * this.xScale) + this.plotRect.left;
                        int altitude = this.sectionSamples.get(i).second;
                        if (altitude <= -999900) {
                            altitude = this.minY;
                        }
                        path.moveTo(x, this.plotRect.top + this.plotRect.height()
                                - (float) (((double) altitude - this.minY) * this.yScale));
                        path.lineTo(x, this.plotRect.top + this.plotRect.height());
                    }
                }
            }
            paint.setColor(separatorColor);
            canvas.drawPath(path, paint);
            path.reset();
        }
        // Shades time ranges marked in the track flags. Bit 1 records a new start x. At a bit-2
        // point, or at the last point, a band is drawn while the opening count is odd. An open at
        // x 100 followed by a close at x 180 gives an 80 px band.
        if (this.playMode) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            float rangeStart = this.plotRect.left;
            if (this.altitudeSamples.size() > 0) {
                int openCount = 0;
                for (int i = 0; i < this.altitudeSamples.size(); i++) {
                    // Reads trackPoints at the same index as altitudeSamples, so the two lists
                    // must be the same length.
                    boolean opens = (this.trackPoints.get(i).flags & 1) == 1;
                    boolean closes = (this.trackPoints.get(i).flags & 2) == 2;
                    if (opens || closes || i == this.altitudeSamples.size() - 1) {
                        int type = this.graphType;
                        float x;
                        if (type == 0 || type == 1) {
                            float offset = (float) (this.altitudeSamples.get(i).first * this.xScale);
                            x = offset + this.plotRect.left;
                        } else if (type == 2 || type == 3) {
                            float seconds = (this.trackPoints.get(i).time / 1000L >= 0L
                                    && this.trackPoints.get(i).time / 1000L <= 2147483647L
                                    ? (int) (this.trackPoints.get(i).time / 1000L) : 0) - this.minTime;
                            x = seconds * this.xScale + this.plotRect.left;
                        } else if (type == 4 || type == 5) {
                            float elapsed = this.altitudeSamples.get(i).second;
                            x = elapsed * this.xScale + this.plotRect.left;
                        } else {
                            x = 0.0F;
                        }
                        if (opens) {
                            openCount++;
                            rangeStart = x;
                        }
                        if ((closes || i == this.altitudeSamples.size() - 1) && openCount % 2 == 1) {
                            paint.setColor(rangeFillColor);
                            canvas.drawRect(FileNames.makeRectF(rangeStart, this.plotRect.top, x - rangeStart,
                                    this.plotRect.height()), paint);
                        }
                    }
                }
            }
        }
        // Minor grid lines are dotted, with 1 dp dashes and 1 dp gaps.
        paint.setStyle(Paint.Style.STROKE);
        float[] dotted = new float[2];
        float dotLength = density * 1.0F;
        dotted[0] = dotLength;
        dotted[1] = dotLength;
        paint.setPathEffect(new DashPathEffect(dotted, 0.0F));
        Path gridPath = new Path();
        paint.setColor(gridColor);
        float thinWidth = density * 0.5F;
        paint.setStrokeWidth(thinWidth);
        int gridType = this.graphType;
        if (gridType == 0 || gridType == 1) {
            int step = this.distanceStep;
            UnitFormatter units = this.unitFormatter;
            // Minor lines fall at a tenth of the major step. Outside metric units the display step
            // is converted back to metres first. A metric step of 500 m puts minor lines every 50
            // m.
            int minorStep = (units.distanceSystem != 0 ? (int) (units.distanceFromDisplay(step, 0) * 1000.0) : step) / 10;
            if (minorStep < 1) {
                minorStep = 1;
            }
            for (int d = 0; d <= this.maxDistance; d += minorStep) {
                if (d > 0) {
                    float pos = d;
                    gridPath.moveTo(this.xScale * pos + this.plotRect.left, this.plotRect.top);
                    gridPath.lineTo(pos * this.xScale + this.plotRect.left, this.plotRect.top + this.plotRect.height());
                }
            }
        } else if (gridType == 2 || gridType == 3) {
            // The time grid starts at minTime rounded down to a whole step, so lines sit on clock
            // multiples. Lines at or before minTime are skipped.
            int step = this.timeStep;
            int minorStep = step / 10;
            if (minorStep < 1) {
                minorStep = 1;
            }
            for (int t = this.minTime / step * step; t <= this.maxTime; t += minorStep) {
                int start = this.minTime;
                if (t - start > 0) {
                    float offset = (t - start) * this.xScale;
                    gridPath.moveTo(offset + this.plotRect.left, this.plotRect.top);
                    float endOffset = (t - this.minTime) * this.xScale;
                    gridPath.lineTo(endOffset + this.plotRect.left, this.plotRect.top + this.plotRect.height());
                }
            }
        } else if (gridType == 4 || gridType == 5) {
            // Elapsed-time minor lines fall every tenth of durationStep seconds, and never less
            // than 1.
            int minorStep = this.durationStep / 10;
            if (minorStep < 1) {
                minorStep = 1;
            }
            for (int s = 0; s <= this.maxIndex - this.minIndex; s += minorStep) {
                if (s > 0) {
                    float pos = s;
                    gridPath.moveTo(this.xScale * pos + this.plotRect.left, this.plotRect.top);
                    gridPath.lineTo(pos * this.xScale + this.plotRect.left, this.plotRect.top + this.plotRect.height());
                }
            }
        }
        // Hiding the grid still builds the paths, so only the stroke is skipped.
        if (!this.gridHidden) {
            paint.setColor(gridColor);
            canvas.drawPath(gridPath, paint);
        }
        gridPath.reset();
        paint.setStrokeWidth(thinWidth);
        // In profile mode horizontal levels become curves that bend down with distance, drawn
        // clipped to the plot. Each level steps by a tenth of altitudeStep, and the loop runs one
        // full step past maxY so the top of the plot stays covered.
        if (this.profileMode) {
            canvas.save();
            canvas.clipRect(this.plotRect);
            int altitudeMinor = this.altitudeStep / 10;
            if (altitudeMinor < 1) {
                altitudeMinor = 1;
            }
            int level = this.minY;
            int step = this.distanceStep;
            UnitFormatter units = this.unitFormatter;
            if (units.distanceSystem != 0) {
                step = (int) (units.distanceFromDisplay(step, 0) * 1000.0);
            }
            // Level starts at minY and is skipped there, so no curve lies on the plot floor.
            for (; level <= this.maxY + this.altitudeStep; level += altitudeMinor) {
                if (level > this.minY) {
                    int distance = this.startIndex;
                    int distanceMinor = step / 10;
                    if (distanceMinor < 1) {
                        distanceMinor = 1;
                    }
                    boolean first = true;
                    while (distance <= this.maxDistance + this.distanceStep) {
                        // The curve runs from startIndex to one step past maxDistance in tenths of
                        // distanceStep, so clipping trims it at the right edge instead of stopping
                        // short.
                        float x = distance * this.xScale + this.plotRect.left;
                        double d = distance;
                        // At distance d metres the level, converted to metres, drops by
                        // d*d/(2*equatorialRadius)/heightScale. The result goes back to
                        // centimetres and is truncated to an int, then made relative to minY and
                        // scaled to pixels.
                        GeoCalculator geo = this.geoMath;
                        // line of sight at this level, lowered by the earth's curvature
                        int offset = (int) (((int) ((level / 100.0 - d * d / (geo.equatorialRadius * 2.0) / geo.heightScale)
                                * 100.0) - this.minY) * this.yScale);
                        float bottom = this.plotRect.top + this.plotRect.height();
                        float offsetY = offset;
                        float y = bottom - offsetY;
                        if (first) {
                            gridPath.moveTo(x, y);
                        } else {
                            gridPath.lineTo(x, y);
                        }
                        if (first) {
                            FileNames.Bounds labelBox = FileNames.measureText(paint,
                                    String.format(Locale.US, "%d",
                                            Integer.valueOf(this.unitFormatter.convertAltitudeInt(level / 100, 1)))
                                            + this.unitFormatter.altitudeUnit("m"), textSize);
                            new PointF(this.plotRect.left - labelBox.width - 2.0F,
                                    this.plotRect.top + this.plotRect.height() - labelBox.height / 2 - offsetY);
                        }
                        distance += distanceMinor;
                        first = false;
                    }
                }
            }
            paint.setColor(gridColor);
            canvas.drawPath(gridPath, paint);
            gridPath.reset();
            canvas.restore();
        } else {
            // Outside profile mode, horizontal minor lines follow the speed range for odd types
            // and the altitude range for even types. offset >= 0 keeps lines from going below the
            // floor.
            int type = this.graphType;
            if (type != 0 && type != 2 && type != 4) {
                if (type == 1 || type == 3 || type == 5) {
                    int minorStep = this.speedStep / 10;
                    if (minorStep < 1) {
                        minorStep = 1;
                    }
                    for (int speed = this.minDistance; speed <= this.maxDistanceTick; speed += minorStep) {
                        int low = this.minDistance;
                        int offset = (int) ((speed - low) * this.yScale);
                        if (speed > low && offset >= 0) {
                            float y = this.plotRect.top + this.plotRect.height() - offset;
                            gridPath.moveTo(this.plotRect.left, y);
                            gridPath.lineTo(this.plotRect.left + this.plotRect.width(),
                                    this.plotRect.top + this.plotRect.height() - offset);
                        }
                    }
                }
            } else {
                int minorStep = this.altitudeStep / 10;
                if (minorStep < 1) {
                    minorStep = 1;
                }
                for (int level = this.minY; level <= this.maxY; level += minorStep) {
                    int low = this.minY;
                    int offset = (int) ((level - low) * this.yScale);
                    if (level > low && offset >= 0) {
                        float y = this.plotRect.top + this.plotRect.height() - offset;
                        gridPath.moveTo(this.plotRect.left, y);
                        gridPath.lineTo(this.plotRect.left + this.plotRect.width(),
                                this.plotRect.top + this.plotRect.height() - offset);
                    }
                }
            }
        }
        if (!this.gridHidden) {
            paint.setColor(gridColor);
            canvas.drawPath(gridPath, paint);
        }
        gridPath.reset();
        paint.reset();
        // Starts far to the left so the first label always fits. A later label is drawn only if it
        // starts at or after the previous drawn label's right edge, which stops overlaps on dense
        // axes.
        RectF lastLabel = new RectF(-2000.0F, 0.0F, -1999.0F, 1.0F);
        paint.setStyle(Paint.Style.STROKE);
        // Major tick lines are dashed, 4 dp on and 2 dp off.
        float[] dashed = new float[2];
        float dashLength = 4.0F * density;
        dashed[0] = dashLength;
        float gapLength = density * 2.0F;
        dashed[1] = gapLength;
        paint.setPathEffect(new DashPathEffect(dashed, 0.0F));
        Path tickPath = new Path();
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(axisTextColor);
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int labelType = this.graphType;
        float axisHeight = 0.0F;
        if (labelType == 0 || labelType == 1) {
            // In metric units d steps by distanceStep metres. Otherwise the display step is
            // converted to metres, so ticks fall on whole display units.
            for (int d = 0; d <= this.maxDistance; d += this.unitFormatter.distanceSystem == 0 ? this.distanceStep
                    : (int) (this.unitFormatter.distanceFromDisplay(this.distanceStep, 0) * 1000.0)) {
                if (d > 0) {
                    float pos = d;
                    tickPath.moveTo(this.xScale * pos + this.plotRect.left, this.plotRect.top);
                    tickPath.lineTo(this.xScale * pos + this.plotRect.left, this.plotRect.top + this.plotRect.height());
                    String label;
                    // Metric labels are in metres while the step is under 1000 and in whole
                    // kilometres from 1000 up. With a 2000 step, the tick at 6000 reads 6km.
                    if (this.unitFormatter.distanceSystem == 0) {
                        if (this.distanceStep < 1000) {
                            label = String.format(Locale.US, "%d", Integer.valueOf(d)) + "m";
                        } else {
                            label = String.format(Locale.US, "%d", Integer.valueOf(d / 1000)) + "km";
                        }
                    } else {
                        label = String.format(Locale.US, "%d", Math.round(this.unitFormatter.convertDistance(d / 1000.0, 0)))
                                + this.unitFormatter.distanceUnit("km");
                    }
                    FileNames.Bounds labelBox = FileNames.measureText(paint, label, textSize);
                    PointF at = new PointF(pos * this.xScale + this.plotRect.left - labelBox.width / 2.0F,
                            this.plotRect.top + this.plotRect.height() + 3.0F);
                    if (at.x >= lastLabel.right) {
                        canvas.drawText(label, at.x, at.y + labelBox.height, paint);
                        lastLabel = new RectF(at.x, at.y, labelBox.width + at.x, labelBox.height + at.y);
                    }
                    // Set only when a tick beyond 0 exists. With none, the returned rect has
                    // height 0.
                    axisHeight = this.plotRect.height() + labelBox.height;
                }
            }
        } else if (labelType == 2 || labelType == 3) {
            int step = this.timeStep;
            for (int t = this.minTime / step * step; t <= this.maxTime; t += this.timeStep) {
                int start = this.minTime;
                if (t > start) {
                    float offset = (t - start) * this.xScale;
                    tickPath.moveTo(offset + this.plotRect.left, this.plotRect.top);
                    float endOffset = (t - this.minTime) * this.xScale;
                    tickPath.lineTo(endOffset + this.plotRect.left, this.plotRect.top + this.plotRect.height());
                    // t is in epoch seconds, so it is multiplied by 1000 for Date.
                    String label = timeFormat.format(new Date(t * 1000L));
                    FileNames.Bounds labelBox = FileNames.measureText(paint, label, textSize);
                    PointF at = new PointF((t - this.minTime) * this.xScale + this.plotRect.left - labelBox.width / 2.0F,
                            this.plotRect.top + this.plotRect.height() + 3.0F);
                    if (at.x >= lastLabel.right) {
                        canvas.drawText(label, at.x, at.y + labelBox.height, paint);
                        lastLabel = new RectF(at.x, at.y, labelBox.width + at.x, labelBox.height + at.y);
                    }
                    axisHeight = this.plotRect.height() + labelBox.height;
                }
            }
        } else if (labelType == 4 || labelType == 5) {
            for (int s = 0; s <= this.maxIndex - this.minIndex; s += this.durationStep) {
                if (s > 0) {
                    float pos = s;
                    tickPath.moveTo(this.xScale * pos + this.plotRect.left, this.plotRect.top);
                    tickPath.lineTo(this.xScale * pos + this.plotRect.left, this.plotRect.top + this.plotRect.height());
                    // formatElapsed takes milliseconds, hence s*1000.
                    String label = FileNames.formatElapsed(s * 1000);
                    FileNames.Bounds labelBox = FileNames.measureText(paint, label, textSize);
                    PointF at = new PointF(pos * this.xScale + this.plotRect.left - labelBox.width / 2.0F,
                            this.plotRect.top + this.plotRect.height() + 3.0F);
                    if (at.x >= lastLabel.right) {
                        canvas.drawText(label, at.x, at.y + labelBox.height, paint);
                        lastLabel = new RectF(at.x, at.y, labelBox.width + at.x, labelBox.height + at.y);
                    }
                    axisHeight = this.plotRect.height() + labelBox.height;
                }
            }
        }
        if (!this.gridHidden) {
            paint.setStrokeWidth(dotLength);
            paint.setColor(gridColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(tickPath, paint);
        }
        tickPath.reset();
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(axisTextColor);
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Profile-mode altitude labels sit left of the plot, level with where each curve starts.
        // Each curve's points are also added to tickPath, which is drawn clipped below.
        if (this.profileMode) {
            for (int level = this.minY; level <= this.maxY + this.altitudeStep; level += this.altitudeStep) {
                if (level > this.minY) {
                    int distance = this.startIndex;
                    int distanceMinor = this.distanceStep / 10;
                    if (distanceMinor < 1) {
                        distanceMinor = 1;
                    }
                    boolean first = true;
                    while (distance <= this.maxDistance + this.distanceStep) {
                        float x = distance * this.xScale + this.plotRect.left;
                        double d = distance;
                        GeoCalculator geo = this.geoMath;
                        int offset = (int) (((int) ((level / 100.0 - d * d / (geo.equatorialRadius * 2.0) / geo.heightScale)
                                * 100.0) - this.minY) * this.yScale);
                        float bottom = this.plotRect.top + this.plotRect.height();
                        float offsetY = offset;
                        float y = bottom - offsetY;
                        if (first) {
                            tickPath.moveTo(x, y);
                        } else {
                            tickPath.lineTo(x, y);
                        }
                        if (first) {
                            String label;
                            if (this.unitFormatter.altitudeSystem != 0) {
                                label = String.format(Locale.US, "%d",
                                        Integer.valueOf(this.unitFormatter.convertAltitudeInt(level / 100, 1)))
                                        + this.unitFormatter.altitudeUnit("m");
                            } else {
                                label = String.format(Locale.US, "%d", Integer.valueOf(level / 100)) + "m";
                            }
                            // For steps under 100 cm, the converted centimetre value is printed as
                            // whole units and two decimals, so a converted 12345 prints as 123.45.
                            if (this.altitudeStep < 100) {
                                int centimeters = level;
                                label = String.format(Locale.US, "%d.%02d",
                                        this.unitFormatter.convertAltitudeInt(centimeters, 1) / 100,
                                        Math.abs(this.unitFormatter.convertAltitudeInt(centimeters, 1)) % 100)
                                        + this.unitFormatter.altitudeUnit("m");
                            }
                            FileNames.Bounds labelBox = FileNames.measureText(paint, label, textSize);
                            PointF at = new PointF(this.plotRect.left - labelBox.width - 2.0F,
                                    this.plotRect.top + this.plotRect.height() - labelBox.height / 2.0F - offsetY);
                            canvas.drawText(label, at.x, at.y + labelBox.height, paint);
                        }
                        distance += distanceMinor;
                        first = false;
                    }
                }
            }
            // Clipped so the bent level curves do not spill into the label margins.
            canvas.save();
            canvas.clipRect(this.plotRect);
            paint.setStrokeWidth(dotLength);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(gridColor);
            canvas.drawPath(tickPath, paint);
            tickPath.reset();
            canvas.restore();
        } else {
            // Speed labels are printed at every step, including the bottom value, while grid lines
            // start one step up.
            int type = this.graphType;
            if (type != 0 && type != 2 && type != 4) {
                if (type == 1 || type == 3 || type == 5) {
                    for (int speed = this.minDistance; speed <= this.maxDistanceTick; speed += this.speedStep) {
                        int low = this.minDistance;
                        int offset = (int) ((speed - low) * this.yScale);
                        if (speed > low && offset >= 0) {
                            float y = this.plotRect.top + this.plotRect.height() - offset;
                            tickPath.moveTo(this.plotRect.left, y);
                            tickPath.lineTo(this.plotRect.left + this.plotRect.width(),
                                    this.plotRect.top + this.plotRect.height() - offset);
                        }
                        // The axis holds speed*3600, so dividing by 1000 gives km/h before unit
                        // conversion.
                        double kmh = speed / 1000.0;
                        String label = String.format(Locale.US, "%.0f", this.unitFormatter.convertDistance(kmh, 0))
                                + this.unitFormatter.distanceUnit("km/h");
                        // Below one display unit of speed range the labels would all read the
                        // same, so two decimals are then used.
                        if (this.unitFormatter.convertDistance((this.maxDistanceTick - this.minDistance) / 1000.0, 0) < 1.0) {
                            label = String.format(Locale.US, "%.2f",
                                    Double.valueOf(this.unitFormatter.convertDistance(kmh, 0)))
                                    + this.unitFormatter.distanceUnit("km/h");
                        }
                        FileNames.Bounds labelBox = FileNames.measureText(paint, label, textSize);
                        PointF at = new PointF(this.plotRect.left - labelBox.width - 2.0F,
                                this.plotRect.top + this.plotRect.height() - labelBox.height / 2.0F - offset);
                        canvas.drawText(label, at.x, at.y + labelBox.height, paint);
                    }
                }
            } else {
                // Altitude labels are printed at every step from minY up to maxY. Centimetres are
                // divided by 100 for whole metres or converted units.
                for (int level = this.minY; level <= this.maxY; level += this.altitudeStep) {
                    int low = this.minY;
                    int offset = (int) ((level - low) * this.yScale);
                    if (level > low && offset >= 0) {
                        float y = this.plotRect.top + this.plotRect.height() - offset;
                        tickPath.moveTo(this.plotRect.left, y);
                        tickPath.lineTo(this.plotRect.left + this.plotRect.width(),
                                this.plotRect.top + this.plotRect.height() - offset);
                    }
                    String label;
                    if (this.unitFormatter.altitudeSystem != 0) {
                        UnitFormatter units = this.unitFormatter;
                        label = String.format(Locale.US, "%d",
                                units.roundAltitude(units.convertAltitudeInt(level / 100, 1)))
                                + this.unitFormatter.altitudeUnit("m");
                    } else {
                        label = String.format(Locale.US, "%d", Integer.valueOf(level / 100)) + "m";
                    }
                    // Steps under one metre switch to two decimals so neighbouring labels differ.
                    if (this.altitudeStep < 100) {
                        label = String.format(Locale.US, "%d.%02d",
                                Integer.valueOf(this.unitFormatter.convertAltitudeInt(level, 1) / 100),
                                Integer.valueOf(this.unitFormatter.convertAltitudeInt(Math.abs(level), 1) % 100))
                                + this.unitFormatter.altitudeUnit("m");
                    }
                    FileNames.Bounds labelBox = FileNames.measureText(paint, label, textSize);
                    PointF at = new PointF(this.plotRect.left - labelBox.width - 2.0F,
                            this.plotRect.top + this.plotRect.height() - labelBox.height / 2.0F - offset);
                    canvas.drawText(label, at.x, at.y + labelBox.height, paint);
                }
            }
        }
        if (!this.gridHidden) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dotLength);
            paint.setColor(gridColor);
            canvas.drawPath(tickPath, paint);
        }
        tickPath.reset();
        paint.reset();
        // Draws the recorded track over the graph. pixelIndex entries are rewritten from track
        // indices with the same midpoint filling, so taps in play mode select track points rather
        // than section samples.
        if (this.playMode) {
            paint.setStrokeWidth(dotLength);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(trackColor);
            int lastX2;
            if (this.altitudeSamples.size() > 0) {
                paint.setStrokeWidth(gapLength);
                int segmentCount = 0;
                boolean newSegment = true;
                lastX2 = -1;
                for (int i = 0; i < this.altitudeSamples.size(); i++) {
                    int type = this.graphType;
                    float x;
                    // Distance types place points by altitudeSamples.first, time types by
                    // trackPoints time, and elapsed types by altitudeSamples.second.
                    if (type == 0 || type == 1) {
                        float offset = (float) this.altitudeSamples.get(i).first * this.xScale;
                        float left = this.plotRect.left;
                        x = offset + left;
                        if (lastX2 != -1) {
                            int current = (int) x;
                            int previous = lastX2 / 2;
                            int half = (current - previous) / 2;
                            int from = previous + half;
                            int to = half + current;
                            if (from < (int) left) {
                                from = (int) left;
                            }
                            if (to > (int) (left + this.plotRect.width())) {
                                to = (int) (this.plotRect.left + this.plotRect.width());
                            }
                            if (from < to) {
                                for (; from <= to; from++) {
                                    this.pixelIndex.put(from, i);
                                }
                            }
                        }
                        this.pixelIndex.put((int) x, i);
                    } else if (type == 2 || type == 3) {
                        float offset = ((this.trackPoints.get(i).time / 1000L >= 0L
                                && this.trackPoints.get(i).time / 1000L <= 2147483647L
                                ? (int) (this.trackPoints.get(i).time / 1000L) : 0) - this.minTime) * this.xScale;
                        float left = this.plotRect.left;
                        x = offset + left;
                        if (lastX2 != -1) {
                            int current = (int) x;
                            int previous = lastX2 / 2;
                            int half = (current - previous) / 2;
                            int from = previous + half;
                            int to = half + current;
                            if (from < (int) left) {
                                from = (int) left;
                            }
                            if (to > (int) (left + this.plotRect.width())) {
                                to = (int) (this.plotRect.left + this.plotRect.width());
                            }
                            if (from < to) {
                                for (; from <= to; from++) {
                                    this.pixelIndex.put(from, i);
                                }
                            }
                        }
                        this.pixelIndex.put((int) x, i);
                    } else if (type == 4 || type == 5) {
                        float offset = this.altitudeSamples.get(i).second * this.xScale;
                        float left = this.plotRect.left;
                        x = offset + left;
                        if (lastX2 != -1) {
                            int current = (int) x;
                            int previous = lastX2 / 2;
                            int half = (current - previous) / 2;
                            int from = half + previous;
                            int to = half + current;
                            if (from < (int) left) {
                                from = (int) left;
                            }
                            if (to > (int) (left + this.plotRect.width())) {
                                to = (int) (this.plotRect.left + this.plotRect.width());
                            }
                            if (from < to) {
                                for (; from <= to; from++) {
                                    this.pixelIndex.put(from, i);
                                }
                            }
                        }
                        this.pixelIndex.put((int) x, i);
                    } else {
                        x = 0.0F;
                    }
                    // As in the profile pass, points on the same half pixel as the previous drawn
                    // point are skipped.
                    int x2 = (int) (x * 2.0);
                    if (lastX2 != x2) {
                        int valueType = this.graphType;
                        float y;
                        if (valueType == 0 || valueType == 2 || valueType == 4) {
                            int altitude = this.altitudeSamples.get(i).third;
                            if (altitude <= -999900) {
                                altitude = this.minY;
                            }
                            y = this.plotRect.top + this.plotRect.height() - (altitude - this.minY) * this.yScale;
                        } else if (valueType == 1 || valueType == 3 || valueType == 5) {
                            // The speed y uses the same speed*3600 units as the axis range,
                            // measured up from minDistance.
                            double speed = this.trackPoints.get(i).speed * 3600.0;
                            y = this.plotRect.top + this.plotRect.height() - (float) (speed - this.minDistance) * this.yScale;
                        } else {
                            y = 0.0F;
                        }
                        if (newSegment) {
                            path.moveTo(x, y);
                            newSegment = false;
                        } else {
                            path.lineTo(x, y);
                        }
                        lastX2 = x2;
                    }
                    // At each segment-closing flag, the path so far is stroked and a new one
                    // starts. lastX2 returns to -1, so the next segment's first point is always
                    // drawn and no line bridges the gap.
                    if ((this.trackPoints.get(i).flags & 2) == 2) {
                        // alternate colours between track segments
                        if (segmentCount % 2 == 0) {
                            paint.setColor(trackColor);
                        } else {
                            paint.setColor(trackAltColor);
                        }
                        canvas.drawPath(path, paint);
                        path.reset();
                        segmentCount++;
                        newSegment = true;
                        lastX2 = -1;
                    }
                }
                // Strokes the final segment, whose colour follows the same alternation.
                if (segmentCount % 2 == 0) {
                    paint.setColor(trackColor);
                } else {
                    paint.setColor(trackAltColor);
                }
                canvas.drawPath(path, paint);
                path.reset();
            } else {
                lastX2 = -1;
            }
            // For each point with an icon, draws a stem from the point to the plot bottom and the
            // icon at 70% of 24 dp. The icon anchor's lat and lon act as x and y fractions of its
            // size. Points on the same half pixel as the previous icon are skipped.
            if (this.trackPoints.size() > 0) {
                paint.setStrokeWidth(thinWidth);
                boolean firstIcon = true;
                for (int i = 0; i < this.trackPoints.size(); i++) {
                    if (this.trackPoints.get(i).icon != -1) {
                        int type = this.graphType;
                        float x;
                        if (type == 0 || type == 1) {
                            // Reads altitudeSamples at a trackPoints index, which again relies on
                            // the two lists being parallel.
                            float distance = (float) this.altitudeSamples.get(i).first;
                            x = distance * this.xScale + this.plotRect.left;
                        } else if (type == 2 || type == 3) {
                            float seconds = (this.trackPoints.get(i).time / 1000L >= 0L
                                    && this.trackPoints.get(i).time / 1000L <= 2147483647L
                                    ? (int) (this.trackPoints.get(i).time / 1000L) : 0) - this.minTime;
                            x = seconds * this.xScale + this.plotRect.left;
                        } else if (type == 4 || type == 5) {
                            x = this.altitudeSamples.get(i).second * this.xScale + this.plotRect.left;
                        } else {
                            x = 0.0F;
                        }
                        int x2 = (int) (x * 2.0);
                        if (lastX2 != x2) {
                            int valueType = this.graphType;
                            float y;
                            if (valueType == 0 || valueType == 2 || valueType == 4) {
                                int altitude = this.altitudeSamples.get(i).third;
                                if (altitude <= -999900) {
                                    altitude = this.minY;
                                }
                                y = this.plotRect.top + this.plotRect.height() - (altitude - this.minY) * this.yScale;
                            } else if (valueType == 1 || valueType == 3 || valueType == 5) {
                                double speed = this.trackPoints.get(i).speed * 3600.0;
                                y = this.plotRect.top + this.plotRect.height()
                                        - ((float) speed - this.minDistance) * this.yScale;
                            } else {
                                y = 0.0F;
                            }
                            path.moveTo(x, y);
                            path.lineTo(x, this.plotRect.top + this.plotRect.height());
                            paint.setColor(trackFillColor);
                            canvas.drawPath(path, paint);
                            path.reset();
                            Bitmap icon = scaleBitmapDensity(this.iconProvider.getIconBitmap(this.trackPoints.get(i).icon), 24);
                            FileNames.LatLon anchor = this.iconProvider.getIconAnchor(this.trackPoints.get(i).icon);
                            if (icon != null) {
                                SizeF size = new SizeF(icon.getWidth() * 0.7F, icon.getHeight() * 0.7F);
                                canvas.drawBitmap(icon, FileNames.makeRect(0, 0, icon.getWidth(), icon.getHeight()),
                                        FileNames.makeRectF(x - (float) anchor.lat * size.getWidth(),
                                                y - (float) anchor.lon * size.getHeight(), size.getWidth(),
                                                size.getHeight()), paint);
                            }
                            if (!firstIcon) {
                                float previousX = lastX2 / 2.0F;
                                float bottom = this.plotRect.top + this.plotRect.height();
                                float boxSize = this.markerSize;
                                FileNames.makeRectF(previousX + 0.5F, bottom - boxSize, x - previousX - 1.0F,
                                        boxSize - 0.5F);
                            }
                            lastX2 = x2;
                            firstIcon = false;
                        }
                    }
                }
            }
        }
        // Draws the sight line last among the lines, in the track colour: ground altitude plus
        // observerHeight, scaled like the fill.
        if (this.profileMode) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dotLength);
            tickPath.reset();
            for (int i = 0; i < this.profileSamples.size(); i++) {
                float offset = (float) this.profileSamples.get(i).first * this.xScale;
                float x = offset + this.plotRect.left;
                float y = this.plotRect.top + this.plotRect.height()
                        - (float) (((double) (this.profileSamples.get(i).second
                        + (int) (displaySettings.observerHeight * 100.0)) - this.minY) * this.yScale);
                if (i == 0) {
                    tickPath.moveTo(x, y);
                } else {
                    tickPath.lineTo(x, y);
                }
            }
            paint.setColor(trackColor);
            canvas.drawPath(tickPath, paint);
            tickPath.reset();
        }
        boolean hover = this.hasHover;
        if (hover && this.hoverSample.first >= 0.0 || this.highlighted) {
            float markerX;
            float markerY;
            // When both a hover sample and a building crossing exist, the marker goes to whichever
            // is further left.
            if (hover && this.hoverSample.first >= 0.0 && this.highlighted) {
                markerX = this.highlightPoint.x * this.xScale + this.plotRect.left;
                // highlightPoint.y is already relative to minY, so only the hover y subtracts
                // minY.
                markerY = this.plotRect.top + this.plotRect.height() - this.highlightPoint.y * this.yScale;
                float hoverX = (float) this.hoverSample.first * this.xScale + this.plotRect.left;
                float hoverY = this.plotRect.top + this.plotRect.height()
                        - (this.hoverSample.second - this.minY) * this.yScale;
                if (hoverX < markerX) {
                    markerX = hoverX;
                    markerY = hoverY;
                }
            } else {
                float bottom;
                float offset;
                if (this.highlighted) {
                    markerX = this.highlightPoint.x * this.xScale + this.plotRect.left;
                    bottom = this.plotRect.top + this.plotRect.height();
                    offset = this.highlightPoint.y;
                } else {
                    markerX = (float) this.hoverSample.first * this.xScale + this.plotRect.left;
                    bottom = this.plotRect.top + this.plotRect.height();
                    offset = this.hoverSample.second - this.minY;
                }
                markerY = bottom - offset * this.yScale;
            }
            // The icon is shifted by its anchor fractions so the anchor point sits on the marker
            // position.
            Bitmap icon = this.markerIcon;
            if (icon != null) {
                canvas.drawBitmap(icon, markerX - (float) this.markerAnchor.lat * icon.getWidth(),
                        markerY - (float) this.markerAnchor.lon * this.markerIcon.getHeight(), paint);
            }
        }
        if (this.limitOverflow) {
            paint.setTypeface(typeface);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setColor(messageColor);
            paint.setStrokeWidth(0.0F);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Overflow shows a fixed message centred in the plot near its bottom edge.
            FileNames.Bounds messageBox = FileNames.measureText(paint,
                    "\u9577\u8ddd\u96e2\u306e\u305f\u3081\u65ad\u9762\u56f3\u306f\u8868\u793a\u3067\u304d\u307e\u305b\u3093",
                    textSize);
            PointF at = new PointF(this.plotRect.left + this.plotRect.width() / 2.0F - messageBox.width / 2.0F,
                    this.plotRect.top + this.plotRect.height() - messageBox.height);
            canvas.drawText("\u9577\u8ddd\u96e2\u306e\u305f\u3081\u65ad\u9762\u56f3\u306f\u8868\u793a\u3067\u304d\u307e\u305b\u3093",
                    at.x, at.y + messageBox.height, paint);
        } else if (this.downloading && !displaySettings.hideDownloadProgress) {
            // Download progress shows a fixed message, with a percentage once downloadTotal is
            // known, plus a 5 dp bar 6 dp above the plot. Three of twelve done appends 25% and
            // fills a quarter of the plot width.
            paint.setTypeface(typeface);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setColor(messageColor);
            paint.setStrokeWidth(0.0F);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int progressColor = Color.argb(255, 122, 163, 254);
            String message = "\u6a19\u9ad8\u30c7\u30fc\u30bf\u3092\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u4e2d";
            if (this.downloadTotal != 0) {
                message = "\u6a19\u9ad8\u30c7\u30fc\u30bf\u3092\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u4e2d"
                        + String.format(Locale.US, " %d%%", Integer.valueOf(this.downloadDone * 100 / this.downloadTotal));
                Log.d("debug", message);
            }
            FileNames.Bounds messageBox = FileNames.measureText(paint, message, textSize);
            PointF at = new PointF(this.plotRect.left + this.plotRect.width() / 2.0F - messageBox.width / 2.0F,
                    this.plotRect.top + this.plotRect.height() - messageBox.height - dashLength);
            canvas.drawText(message, at.x, at.y + messageBox.height, paint);
            if (this.downloadTotal != 0) {
                paint.setColor(progressColor);
                paint.setStyle(Paint.Style.STROKE);
                Path progressPath = new Path();
                paint.setStrokeWidth(density * 5.0F);
                float left = this.plotRect.left;
                float top = this.plotRect.top;
                float barOffset = density * 6.0F;
                progressPath.moveTo(left, top - barOffset);
                progressPath.lineTo(this.plotRect.left + this.plotRect.width() * this.downloadDone / this.downloadTotal,
                        this.plotRect.top - barOffset);
                canvas.drawPath(progressPath, paint);
            }
        }
        // The rect spans plot left, top and width, with a height that includes the x-label row.
        // drawInfoPanel lays its rows out from it.
        return FileNames.makeRectF(this.plotRect.left, this.plotRect.top, this.plotRect.width(), axisHeight);
    }

    /**
     * Recomputes statistics, builds parallel lists of labels, values and red-mark flags, shrinks
     * the text if two columns would not fit, and draws a translucent panel with the rows split
     * into two columns. Outside info-only mode the panel is skipped when it would overlap the last
     * bubble.
     */
    void drawInfoPanel(Canvas canvas, RectF bounds) {
        Paint paint = new Paint();
        int panelColor = Color.argb(204,
                Color.red(colorScratch = getResources().getColor(R.color.superDialogBack)),
                Color.green(colorScratch), Color.blue(colorScratch));
        int markColor = Color.argb(255, 255, 0, 0);
        int textColor = Color.argb(255,
                Color.red(colorScratch = getResources().getColor(R.color.superTextGraph)), Color.green(colorScratch),
                Color.blue(colorScratch));
        float density = getResources().getDisplayMetrics().density;
        // Info-only mode uses 15 dp text instead of 12 dp, since the panel then has the whole
        // view.
        float textSize = 12.0F * density;
        Locale locale = Locale.US;
        new SimpleDateFormat("HH:mm:ss", locale).setTimeZone(TimeZone.getTimeZone("UTC"));
        if (this.infoOnly) {
            textSize = 15.0F * density;
        }
        // Runs on every panel draw, so the rows always reflect the current lists and mode.
        computeStatistics();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        ArrayList<Boolean> marked = new ArrayList<>();
        // In profile mode the first row picks one of two fixed strings, depending on whether a
        // hover sample or a building crossing exists.
        if (this.profileMode) {
            labels.add("\u898b\u901a\u3057");
            values.add(!this.hasHover && !this.highlighted ? "\u898b\u3048\u307e\u3059" : "\u898b\u3048\u307e\u305b\u3093");
            marked.add(Boolean.TRUE);
        }
        // The distance row uses maxDistance minus startIndex. Under 100 m it shows sectionLength
        // with one decimal, from 1000 m it shows kilometres with two decimals, and in between
        // whole metres. 2345 m shows as 2.35 in metric kilometres.
        labels.add(this.playMode && this.timeBased ? "\u30c8\u30e9\u30c3\u30af\u9577" : "\u8ddd\u96e2");
        int distanceEnd = this.maxDistance;
        int distanceStart = this.startIndex;
        String distanceText;
        if (distanceEnd - distanceStart < 100) {
            distanceText = String.format(locale, "%.1f", this.unitFormatter.convertDistance(this.sectionLength, 1))
                    + this.unitFormatter.distanceUnit("m");
        } else if (distanceEnd - distanceStart >= 1000) {
            distanceText = String.format(locale, "%.2f",
                    Double.valueOf(this.unitFormatter.convertDistance((this.maxDistance - this.startIndex) / 1000.0, 0)))
                    + this.unitFormatter.distanceUnit("km");
        } else {
            distanceText = String.format(locale, "%d",
                    Integer.valueOf(this.unitFormatter.convertDistanceInt(this.maxDistance - this.startIndex, 1)))
                    + this.unitFormatter.distanceUnit("m");
        }
        values.add(distanceText);
        marked.add(Boolean.FALSE);
        String lengthText;
        // Timed playback reports totalDistance, and other modes report the surface length
        // totalLength. Both choose metres or kilometres by comparing totalLength with 1000.
        if (this.playMode && this.timeBased) {
            labels.add("\u79fb\u52d5\u8ddd\u96e2");
            if (this.totalLength < 1000.0) {
                lengthText = String.format(locale, "%.0f", Double.valueOf(this.unitFormatter.convertDistance(this.totalDistance, 1)))
                        + this.unitFormatter.distanceUnit("m");
            } else {
                lengthText = String.format(locale, "%.2f",
                        Double.valueOf(this.unitFormatter.convertDistance(this.totalDistance / 1000.0, 0)))
                        + this.unitFormatter.distanceUnit("km");
            }
        } else {
            labels.add("\u6cbf\u9762\u8ddd\u96e2");
            if (this.totalLength < 1000.0) {
                lengthText = String.format(locale, "%.0f", Double.valueOf(this.unitFormatter.convertDistance(this.totalLength, 1)))
                        + this.unitFormatter.distanceUnit("m");
            } else {
                lengthText = String.format(locale, "%.2f",
                        Double.valueOf(this.unitFormatter.convertDistance(this.totalLength / 1000.0, 0)))
                        + this.unitFormatter.distanceUnit("km");
            }
        }
        values.add(lengthText);
        marked.add(Boolean.FALSE);
        labels.add("\u6a19\u9ad8\u5dee");
        // altitudeDiff is in centimetres, so it is divided by 100. The max and min altitudes are
        // already in metres.
        values.add(String.format(locale, "%.2f", Double.valueOf(this.unitFormatter.convertAltitude(this.altitudeDiff / 100.0, 1)))
                + this.unitFormatter.altitudeUnit("m"));
        marked.add(Boolean.TRUE);
        labels.add("\u6700\u5927\u6a19\u9ad8\u5dee");
        values.add(String.format(locale, "%.2f", this.unitFormatter.convertAltitude(this.maxAltitude - this.minAltitude, 1))
                + this.unitFormatter.altitudeUnit("m"));
        marked.add(Boolean.TRUE);
        labels.add("\u6700\u9ad8\u6a19\u9ad8");
        values.add(String.format(locale, "%.2f", Double.valueOf(this.unitFormatter.convertAltitude(this.maxAltitude, 1)))
                + this.unitFormatter.altitudeUnit("m"));
        marked.add(Boolean.TRUE);
        labels.add("\u6700\u4f4e\u6a19\u9ad8");
        values.add(String.format(locale, "%.2f", Double.valueOf(this.unitFormatter.convertAltitude(this.minAltitude, 1)))
                + this.unitFormatter.altitudeUnit("m"));
        marked.add(Boolean.TRUE);
        // Bearing and slope are shown in degrees with two decimals, as computed by
        // computeStatistics.
        labels.add("\u65b9\u4f4d");
        values.add(String.format(locale, "%.2f", Double.valueOf(this.bearing)) + "\u00b0");
        marked.add(Boolean.TRUE);
        labels.add("\u3075\u89d2");
        values.add(String.format(locale, "%.2f", Double.valueOf(this.slopeAngle)) + "\u00b0");
        marked.add(Boolean.TRUE);
        // Climb and descent rows are left out in profile mode. A descent computed by
        // computeStatistics is a sum of negative changes, so it shows as zero or negative.
        if (!this.profileMode) {
            labels.add("\u7d2f\u7a4d\u6a19\u9ad8\uff0b");
            values.add(String.format(locale, "%.0f", Double.valueOf(this.unitFormatter.convertAltitude(this.accumulatedUp, 1)))
                    + this.unitFormatter.altitudeUnit("m"));
            marked.add(Boolean.FALSE);
            labels.add("\u7d2f\u7a4d\u6a19\u9ad8\u30fc");
            values.add(String.format(locale, "%.0f", Double.valueOf(this.unitFormatter.convertAltitude(this.accumulatedDown, 1)))
                    + this.unitFormatter.altitudeUnit("m"));
            marked.add(Boolean.FALSE);
        }
        // Area rows appear only in info-only mode. Square metres switch to square kilometres from
        // 1,000,000. Two more rows divide the square-metre area by 3.30579 and by 10000, the
        // hectare row.
        if (this.infoOnly) {
            String areaText;
            if (this.area < 1E06) {
                labels.add("\u9762\u7a4d (\u5e73\u65b9m)");
                areaText = String.format(locale, "%.3f", Double.valueOf(this.area));
            } else {
                labels.add("\u9762\u7a4d (\u5e73\u65b9km)");
                areaText = String.format(locale, "%.3f", Double.valueOf(this.area / 1E06));
            }
            values.add(areaText);
            marked.add(Boolean.FALSE);
            labels.add("\u9762\u7a4d (\u576a)");
            values.add(String.format(locale, "%.3f", Double.valueOf(this.area / 3.30579)));
            marked.add(Boolean.FALSE);
            labels.add("\u9762\u7a4d (ha)");
            values.add(String.format(locale, "%.3f", Double.valueOf(this.area / 10000.0)));
            marked.add(Boolean.FALSE);
        }
        // The duration row formats totalSeconds as milliseconds. The speed rows turn metres per
        // second into km/h with *3600/1000.
        if (this.playMode) {
            labels.add(this.timeBased ? "\u6240\u8981\u6642\u9593" : "\u63a8\u5b9a\u6642\u9593");
            values.add(FileNames.formatDuration(this.totalSeconds * 1000L));
            marked.add(Boolean.FALSE);
            if (this.timeBased) {
                labels.add("\u5e73\u5747\u901f\u5ea6");
                values.add(String.format(locale, "%.1f",
                        Double.valueOf(this.unitFormatter.convertDistance(this.averageSpeed * 3600.0 / 1000.0, 0)))
                        + this.unitFormatter.distanceUnit("km/h"));
                marked.add(Boolean.FALSE);
                labels.add("\u6700\u9ad8\u901f\u5ea6");
                values.add(String.format(locale, "%.1f",
                        Double.valueOf(this.unitFormatter.convertDistance(this.maxSpeed * 3600.0 / 1000.0, 0)))
                        + this.unitFormatter.distanceUnit("km/h"));
                marked.add(Boolean.FALSE);
                if (this.averageSpeed != 0.0) {
                    labels.add("\u5e73\u5747\u30da\u30fc\u30b9");
                    marked.add(Boolean.FALSE);
                    // minutes per distance unit
                    double pace = 1.0 / this.unitFormatter.convertDistance(this.averageSpeed / 1000.0, 0) / 60.0;
                    String paceText;
                    // Pace is minutes per unit. At 2.5 m/s, 0.0025 km/s gives 400 s, or 6.7
                    // minutes, shown as 6.7'. Ten minutes or more show whole minutes, and under
                    // one minute shows seconds. The upper bound keeps the int cast in range.
                    if (pace < 2.147483647E09) {
                        if (pace >= 10.0) {
                            paceText = String.format(locale, "%d", Integer.valueOf((int) pace)) + "'/"
                                    + this.unitFormatter.distanceUnit("km");
                        } else if (!(pace >= 1.0)) {
                            paceText = String.format(locale, "%d", Integer.valueOf((int) (pace * 60.0))) + "\"/"
                                    + this.unitFormatter.distanceUnit("km");
                        } else {
                            paceText = String.format(locale, "%.1f", Double.valueOf(pace)) + "'/"
                                    + this.unitFormatter.distanceUnit("km");
                        }
                    } else {
                        paceText = "";
                    }
                    values.add(paceText);
                }
            }
        }
        // Measures the widest label and value and the tallest line. The whole layout needs twice
        // label plus value width, for two columns.
        int labelWidth = 0;
        int valueWidth = 0;
        int labelHeight = 0;
        int valueHeight = 0;
        for (int i = 0; i < labels.size(); i++) {
            FileNames.Bounds labelBox = FileNames.measureText(paint, labels.get(i), textSize);
            if (labelWidth < labelBox.width) {
                labelWidth = labelBox.width;
            }
            if (labelHeight < labelBox.height) {
                labelHeight = labelBox.height;
            }
            FileNames.Bounds valueBox = FileNames.measureText(paint, values.get(i), textSize);
            if (valueWidth < valueBox.width) {
                valueWidth = valueBox.width;
            }
            if (valueHeight < valueBox.height) {
                valueHeight = valueBox.height;
            }
        }
        float panelWidth = bounds.width();
        int neededWidth = labelWidth * 2 + valueWidth * 2;
        // Shrinks text in proportion when the columns do not fit. Needing 600 px in 500 px adds
        // 10, giving 610/500 = 1.22, so 12 dp text becomes about 9.8 dp.
        if (panelWidth < neededWidth) {
            neededWidth += 10;
            textSize /= neededWidth / bounds.width();
        }
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Rows are half the item count rounded up, so 13 items make 7 rows.
        int half = labels.size() / 2;
        int rows = labels.size() % 2 == 1 ? half + 1 : half;
        float rowCount = rows;
        RectF panel = FileNames.makeRectF(bounds.left + 2.0F, bounds.top + 2.0F, bounds.width() - 4.0F,
                (labelHeight + 1) * rowCount);
        if (this.infoOnly) {
            panel = FileNames.makeRectF(0.0F, 0.0F, getWidth(), getHeight());
        }
        new Path();
        if (this.infoOnly) {
            paint.setColor(panelColor);
            canvas.drawRect(FileNames.makeRectF(0.0F, 0.0F, getWidth(), getHeight()), paint);
        } else if (!this.suspended && panel.intersect(this.infoRect)) {
            return;
        }
        new Path();
        paint.setColor(panelColor);
        canvas.drawRect(panel, paint);
        float leftGap = 5.0F;
        float column = 0.0F;
        int item = 0;
        // Fills column 0 from the top and then column 1. The second column starts at half the
        // bounds width with no left gap, and each value sits a quarter of the width right of its
        // label.
        while (column < 2.0F) {
            float row = 0.0F;
            while (row < rowCount) {
                float x = bounds.left + bounds.width() / 2.0F * column + leftGap;
                float top = bounds.top;
                row += 1.0F;
                float y = top + labelHeight * row + 1.0F;
                paint.setColor(textColor);
                canvas.drawText(labels.get(item), x, y, paint);
                float valueX = x + bounds.width() / 4.0F;
                if (this.playMode) {
                    canvas.drawText(values.get(item), valueX, y, paint);
                } else {
                    String value;
                    // Outside play mode, profile-mode rows flagged as marked draw their value in
                    // red.
                    if (this.profileMode && marked.get(item)) {
                        paint.setColor(markColor);
                        value = values.get(item);
                    } else {
                        paint.setColor(textColor);
                        value = values.get(item);
                    }
                    canvas.drawText(value, valueX, y, paint);
                }
                item++;
                if (item >= labels.size()) {
                    break;
                }
            }
            column += 1.0F;
            leftGap = 0.0F;
        }
    }

    /**
     * In play mode, finds the first track sample whose sixth field equals the index and draws a
     * pin there, with x and y computed as in drawGraph. It records the pin tip for drag hit tests
     * and opens the bubble for that list position.
     */
    void drawMarker(Canvas canvas, int index) {
        Paint paint = new Paint();
        int borderColor = Color.argb(255, 255, 255, 255);
        int fillColor = Color.argb(255, 74, 115, 254);
        if (this.playMode && index >= 0 && index < this.altitudeSamples.size()) {
            int fallback = 0;
            for (int i = 0; i < this.altitudeSamples.size(); i++) {
                if (this.altitudeSamples.get(i).sixth == index) {
                    int type = this.graphType;
                    float x;
                    if (type == 0 || type == 1) {
                        float offset = (float) this.altitudeSamples.get(i).first * this.xScale;
                        x = offset + this.plotRect.left;
                    } else if (type == 2 || type == 3) {
                        float offset = (float) ((double) ((this.trackPoints.get(i).time / 1000L >= 0L
                                && this.trackPoints.get(i).time / 1000L <= 2.147483647E09
                                ? (int) (this.trackPoints.get(i).time / 1000L) : 0) - this.minTime) * this.xScale);
                        x = offset + this.plotRect.left;
                    } else if (type == 4 || type == 5) {
                        x = this.altitudeSamples.get(i).second * this.xScale + this.plotRect.left;
                    } else {
                        x = 0.0F;
                    }
                    int valueType = this.graphType;
                    float y;
                    if (valueType == 0 || valueType == 2 || valueType == 4) {
                        int altitude = this.altitudeSamples.get(i).third;
                        // Values at or below -999899 fall back to 0, so the pin sits where an
                        // altitude of 0 would plot.
                        int value = altitude > -999899 ? altitude : fallback;
                        y = this.plotRect.top + this.plotRect.height() - (value - this.minY) * this.yScale;
                    } else if (valueType == 1 || valueType == 3 || valueType == 5) {
                        double speed = this.trackPoints.get(i).speed * 3600.0;
                        y = this.plotRect.top + this.plotRect.height() - (float) (speed - this.minDistance) * this.yScale;
                    } else {
                        y = 0.0F;
                    }
                    // pin shape pointing down at the sample
                    Path path = new Path();
                    // The pin is 24 px wide and 48 px tall. Its straight sides end 16 px above the
                    // tip, and the tip touches the sample.
                    float pinLeft = x - 12.0F;
                    float pinTop = y - 48.0F;
                    path.moveTo(pinLeft, pinTop);
                    float pinRight = 12.0F + x;
                    path.lineTo(pinRight, pinTop);
                    float pinShoulder = y - 16.0F;
                    path.lineTo(pinRight, pinShoulder);
                    path.lineTo(x, y);
                    path.lineTo(pinLeft, pinShoulder);
                    path.lineTo(pinLeft, pinTop);
                    path.close();
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawPath(path, paint);
                    // A white outline inset by 1 px is stroked over the blue fill.
                    float innerLeft = pinLeft + 1.0F;
                    float innerTop = pinTop + 1.0F;
                    path.moveTo(innerLeft, innerTop);
                    float innerRight = pinRight - 1.0F;
                    path.lineTo(innerRight, innerTop);
                    path.lineTo(innerRight, pinShoulder);
                    path.lineTo(x, y - 1.0F);
                    path.lineTo(innerLeft, pinShoulder);
                    path.lineTo(innerLeft, innerTop);
                    path.close();
                    paint.setColor(borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, paint);
                    path.reset();
                    // Saved so onTouchDown can start a drag when a press lands near the pin.
                    this.lastMarkerPoint = new PointF(x, y);
                    if (!this.bubbleSuppressed) {
                        drawInfoBubble(canvas, i, x, y);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Builds one of three text layouts: a slope layout comparing track altitude with the ground
     * and the start, a section layout with altitude and distance, or a play layout adding speed,
     * pace, clock time and elapsed time. It measures every line, places a rounded box above the
     * anchor clamped into the plot, eases its height toward the previous box, draws a pin icon and
     * the text, and restarts the hide timer unless the bubble is pinned.
     */
    void drawInfoBubble(Canvas canvas, int index, float anchorX, float anchorY) {
        Paint paint = new Paint();
        float density = getResources().getDisplayMetrics().density;
        Locale locale = Locale.US;
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", locale);
        timeFormat.setTimeZone(TimeZone.getDefault());
        float textSize = 13.0F * density;
        ArrayList<String> lines = new ArrayList<>();
        int bubbleColor = Color.argb(153, 0, 0, 0);
        int textColor = Color.argb(229, 255, 255, 255);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStrokeWidth(0.0F);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The index must be valid for sectionSamples even in the play layouts, which also check it
        // against altitudeSamples.
        if (index >= 0 && index < this.sectionSamples.size() && this.sectionSamples.size() >= 1) {
            FileNames.Bounds measured;
            FileNames.Bounds total;
            float bubbleOffset;
            int firstLine;
            if (this.slopeInfo) {
                bubbleOffset = 40.0F * density;
                if (index >= this.altitudeSamples.size()) {
                    return;
                }
                // groundAltitude is assigned only when the first test fails. A value at or below
                // -999999, or at or below -999900, leaves 0.
                int groundAltitude;
                if (this.sectionSamples.get(index).second <= -999999
                        || (groundAltitude = this.sectionSamples.get(index).second) <= -999900) {
                    groundAltitude = 0;
                }
                int startAltitude;
                if (this.sectionSamples.get(0).second <= -999999
                        || (startAltitude = this.sectionSamples.get(0).second) <= -999900) {
                    startAltitude = 0;
                }
                int altitude;
                if (this.altitudeSamples.get(index).third > -999999) {
                    altitude = this.altitudeSamples.get(index).third;
                    if (altitude <= -999900) {
                        altitude = 0;
                    }
                    lines.add("\u6a19\u9ad8 " + String.format(locale, "%.2f", this.unitFormatter.convertAltitude(altitude / 100.0, 1))
                            + this.unitFormatter.altitudeUnit("m"));
                } else {
                    lines.add("\u6a19\u9ad8 ");
                    altitude = 0;
                }
                FileNames.Bounds altitudeBox = FileNames.measureText(paint, lines.get(lines.size() - 1), textSize);
                String distanceText;
                // Distances under 100 m get one decimal, 100 to 999 m whole metres, and 1000 m or
                // more kilometres with three decimals. 1234.5 m reads 1.235 in metric.
                if (this.altitudeSamples.get(index).first < 100.0) {
                    distanceText = "\u8ddd\u96e2 " + String.format(locale, "%.1f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first, 1)))
                            + this.unitFormatter.distanceUnit("m");
                } else if (!(this.altitudeSamples.get(index).first < 1000.0)) {
                    if (this.altitudeSamples.get(index).first < 10000.0) {
                        distanceText = "\u8ddd\u96e2 " + String.format(locale, "%.3f",
                                Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first / 1000.0, 0)))
                                + this.unitFormatter.distanceUnit("km");
                    } else {
                        distanceText = "\u8ddd\u96e2 " + String.format(locale, "%.3f",
                                Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first / 1000.0, 0)))
                                + this.unitFormatter.distanceUnit("km");
                    }
                } else {
                    distanceText = "\u8ddd\u96e2 " + String.format(locale, "%.0f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first, 1)))
                            + this.unitFormatter.distanceUnit("m");
                }
                lines.add(distanceText);
                FileNames.Bounds distanceBox = altitudeBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                // Height above ground is the track altitude minus the section altitude at the same
                // index, converted from centimetres to metres. The next line measures from the
                // first section sample instead.
                lines.add("\u5bfe\u5730\u9ad8\u5ea6 " + String.format(locale, "%.1f",
                        Double.valueOf(this.unitFormatter.convertAltitude((altitude - groundAltitude) / 100.0, 1)))
                        + this.unitFormatter.altitudeUnit("m"));
                measured = distanceBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                lines.add("\u5bfe\u96e2\u9678\u5730\u70b9\u9ad8\u5ea6 " + String.format(locale, "%.1f",
                        Double.valueOf(this.unitFormatter.convertAltitude((altitude - startAltitude) / 100.0, 1)))
                        + this.unitFormatter.altitudeUnit("m"));
                int count = lines.size();
                total = measured.maxOf(FileNames.measureText(paint, lines.get(count - 1), textSize));
                firstLine = 0;
            } else if (!this.playMode) {
                // Section mode shows the sixth field as altitude, not the second field that the
                // graph plots.
                int elevation = this.sectionSamples.get(index).sixth;
                bubbleOffset = 10.0F * density;
                if (elevation > -999999) {
                    int value = this.sectionSamples.get(index).sixth;
                    int shown = value <= -999900 ? 0 : value;
                    lines.add("\u6a19\u9ad8 " + String.format(locale, "%.2f",
                            Double.valueOf(this.unitFormatter.convertAltitude(shown / 100.0, 1)))
                            + this.unitFormatter.altitudeUnit("m"));
                } else {
                    lines.add("\u6a19\u9ad8 ");
                }
                FileNames.Bounds altitudeBox = FileNames.measureText(paint, lines.get(lines.size() - 1), textSize);
                if (this.sectionSamples.get(index).first < 100.0) {
                    lines.add("\u8ddd\u96e2 " + String.format(locale, "%.1f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.sectionSamples.get(index).first, 1)))
                            + this.unitFormatter.distanceUnit("m"));
                    firstLine = 0;
                } else if (!(this.sectionSamples.get(index).first < 1000.0)) {
                    if (this.sectionSamples.get(index).first < 10000.0) {
                        lines.add("\u8ddd\u96e2 " + String.format(locale, "%.3f",
                                Double.valueOf(this.unitFormatter.convertDistance(this.sectionSamples.get(index).first / 1000.0, 0)))
                                + this.unitFormatter.distanceUnit("km"));
                        firstLine = 0;
                    } else {
                        double kilometers = this.sectionSamples.get(index).first / 1000.0;
                        firstLine = 0;
                        lines.add("\u8ddd\u96e2 " + String.format(locale, "%.3f", this.unitFormatter.convertDistance(kilometers, 0))
                                + this.unitFormatter.distanceUnit("km"));
                    }
                } else {
                    lines.add("\u8ddd\u96e2 " + String.format(locale, "%.0f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.sectionSamples.get(index).first, 1)))
                            + this.unitFormatter.distanceUnit("m"));
                    firstLine = 0;
                }
                total = altitudeBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
            } else {
                bubbleOffset = 40.0F * density;
                if (index >= this.altitudeSamples.size()) {
                    return;
                }
                if (this.altitudeSamples.get(index).third > -999999) {
                    int value = this.altitudeSamples.get(index).third;
                    int shown = value <= -999900 ? 0 : value;
                    lines.add("\u6a19\u9ad8 " + String.format(locale, "%.2f",
                            Double.valueOf(this.unitFormatter.convertAltitude(shown / 100.0, 1)))
                            + this.unitFormatter.altitudeUnit("m"));
                } else {
                    lines.add("\u6a19\u9ad8 ");
                }
                FileNames.Bounds altitudeBox = FileNames.measureText(paint, lines.get(lines.size() - 1), textSize);
                if (this.altitudeSamples.get(index).first < 100.0) {
                    lines.add("\u8ddd\u96e2 " + String.format(locale, "%.1f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first, 1)))
                            + this.unitFormatter.distanceUnit("m"));
                } else if (!(this.altitudeSamples.get(index).first < 1000.0)) {
                    if (this.altitudeSamples.get(index).first < 10000.0) {
                        lines.add("\u8ddd\u96e2 " + String.format(locale, "%.3f",
                                Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first / 1000.0, 0)))
                                + this.unitFormatter.distanceUnit("km"));
                    } else {
                        lines.add("\u8ddd\u96e2 " + String.format(locale, "%.3f",
                                Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first / 1000.0, 0)))
                                + this.unitFormatter.distanceUnit("km"));
                    }
                } else {
                    lines.add("\u8ddd\u96e2 " + String.format(locale, "%.0f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.altitudeSamples.get(index).first, 1)))
                            + this.unitFormatter.distanceUnit("m"));
                }
                if (this.timeBased) {
                    FileNames.Bounds distanceBox = altitudeBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                    // Speed in metres per second becomes km/h with *3600/1000. A value at or below
                    // -9999 leaves only the label.
                    lines.add(this.trackPoints.get(index).speed > -9999.0
                            ? "\u901f\u5ea6 " + String.format(locale, "%.0f",
                            Double.valueOf(this.unitFormatter.convertDistance(this.trackPoints.get(index).speed * 3600.0 / 1000.0, 0)))
                            + this.unitFormatter.distanceUnit("km/h") : "\u901f\u5ea6 ");
                    FileNames.Bounds speedBox = distanceBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                    String paceText;
                    // Pace is computed as in the panel, in minutes per unit. Zero or negative
                    // speed shows only the label.
                    if (this.trackPoints.get(index).speed > 0.0) {
                        double pace = 1.0 / this.unitFormatter.convertDistance(this.trackPoints.get(index).speed / 1000.0, 0) / 60.0;
                        String paceValue;
                        if (pace >= 10.0) {
                            paceValue = String.format("%d", Integer.valueOf((int) pace)) + "'/";
                        } else if (!(pace >= 1.0)) {
                            paceValue = String.format(locale, "%d", Integer.valueOf((int) (pace * 60.0))) + "\"/";
                        } else {
                            paceValue = String.format("%.1f", Double.valueOf(pace)) + "'/";
                        }
                        paceText = "\u30da\u30fc\u30b9 " + paceValue + this.unitFormatter.distanceUnit("km");
                    } else {
                        paceText = "\u30da\u30fc\u30b9 ";
                    }
                    lines.add(paceText);
                    FileNames.Bounds paceBox = speedBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                    // Clock time of the point, in the device time zone.
                    lines.add("\u6642\u523b " + timeFormat.format(new Date(this.trackPoints.get(index).time)));
                    measured = paceBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                } else {
                    measured = altitudeBox.maxOf(FileNames.measureText(paint, lines.get(lines.size() - 1), textSize));
                }
                lines.add("\u7d4c\u904e\u6642\u9593 " + FileNames.formatDuration(this.altitudeSamples.get(index).second * 1000L));
                int count = lines.size();
                total = measured.maxOf(FileNames.measureText(paint, lines.get(count - 1), textSize));
                firstLine = 0;
            }
            // lineCount includes one extra line for the pin icon at the top, so the text starts a
            // line lower.
            float boxWidth = total.width;
            float lineHeight = total.height + 4.0F * density;
            int lineCount = lines.size() + 1;
            float padding = density * 5.0F;
            // The box sits 5 dp right of the anchor and is pulled back inside the plot's left and
            // right edges.
            float left = anchorX + padding;
            float plotLeft = this.plotRect.left;
            if (left < plotLeft) {
                left = plotLeft;
            }
            if (left + boxWidth > plotLeft + this.plotRect.width()) {
                left = this.plotRect.left + this.plotRect.width() - boxWidth;
            }
            float boxHeight = lineCount * lineHeight;
            float top = anchorY - boxHeight - bubbleOffset;
            float plotTop = this.plotRect.top;
            // When the box would rise above the plot, it is moved to the plot bottom instead,
            // below the anchor.
            if (top < plotTop) {
                top = plotTop + this.plotRect.height() - boxHeight - 2.0F;
            } else {
                // ease towards the previous bubble position to avoid jitter
                float previousTop = this.infoRect.top;
                if (previousTop > 0.0F) {
                    // Example: a previous top of 100 and a new one of 200 give 105. A top of 0, as
                    // in the empty rect set by resetLayout, turns the easing off for the first
                    // bubble.
                    top = top * 5.0F / 100.0F + previousTop * 95.0F / 100.0F;
                }
            }
            float margin = 2.0F * padding;
            // Stored for the tap test, for the panel overlap check and for the next easing step.
            RectF box = this.infoRect = FileNames.makeRectF(left, top, boxWidth + margin, boxHeight + margin);
            paint.setColor(bubbleColor);
            canvas.drawRoundRect(box, padding, padding, paint);
            Bitmap pin;
            // One of two icons is drawn depending on bubblePinned, scaled to one line height.
            if (displaySettings.bubblePinned) {
                pin = scaleBitmap(this.iconProvider.getIconBitmap(800039), lineHeight);
                if (pin != null) {
                    canvas.drawBitmap(pin, left + padding, top + padding, paint);
                }
            } else {
                pin = scaleBitmap(this.iconProvider.getIconBitmap(800040), lineHeight);
                if (pin != null) {
                    canvas.drawBitmap(pin, left + padding, top + padding, paint);
                }
            }
            paint.setColor(textColor);
            while (firstLine < lines.size()) {
                String line = lines.get(firstLine);
                firstLine++;
                // firstLine is incremented before use, so the first text line sits two line
                // heights below the box top, under the icon row.
                canvas.drawText(line, left + padding, top + padding + (firstLine + 1) * lineHeight, paint);
            }
            // Because onDraw runs this on every frame, the hide timer restarts each time, and the
            // bubble hides five seconds after the last redraw.
            if (!displaySettings.bubblePinned) synchronized (this) {
                Timer timer = this.bubbleTimer;
                if (timer != null) {
                    timer.cancel();
                    this.bubbleTimer = null;
                }
                this.bubbleTimer = new Timer();
                // bubbleTask is replaced with the new task so a task from a cancelled timer does
                // nothing when it checks bubbleTask == this.
                BubbleHideTask task = this.bubbleTask = new BubbleHideTask();
                this.bubbleTimer.schedule(task, 5000L, 5000L);
            }
        }
    }

    /**
     * Draws a red ring of 6 dp radius at a section sample and opens its bubble. Only type 0 has a
     * real x; other types put the ring at x 0.
     */
    void drawTouchPoint(Canvas canvas, int index) {
        Paint paint = new Paint();
        float density = getResources().getDisplayMetrics().density;
        int fallback = 0;
        int circleColor = Color.argb(255, 255, 0, 0);
        if (index >= 0 && index < this.sectionSamples.size()) {
            float x;
            if (this.graphType == 0) {
                x = (float) this.sectionSamples.get(index).first * this.xScale + this.plotRect.left;
            } else {
                x = 0.0F;
            }
            int altitude = this.sectionSamples.get(index).second;
            // Values at or below -999900 plot at altitude 0.
            int value = altitude > -999900 ? altitude : fallback;
            float y = this.plotRect.top + this.plotRect.height() - (value - this.minY) * this.yScale;
            paint.setStrokeWidth(density * 2.0F);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circleColor);
            canvas.drawCircle(x, y, density * 12.0F / 2.0F, paint);
            this.lastMarkerPoint = new PointF(x, y);
            if (!this.bubbleSuppressed) {
                drawInfoBubble(canvas, index, x, y);
            }
        }
    }

    void setRatioEnabled(boolean enabled) {
        this.ratioEnabled = enabled;
    }

    void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Ends playback: clears the keep-screen-on flag, cancels the tick timer, restores the
     * suspended state, rebuilds the cache and clears the photo. When notifyOnDone is set, it also
     * hands the full point list back to the map track and reattaches it.
     */
    void stopPlay() {
        // 128: keep-screen-on window flag
        ((Activity) this.context).getWindow().clearFlags(128);
        cancelPlayTimer();
        this.listener.clearSelection();
        setSuspended(this.savedSuspended);
        invalidateView(true);
        this.listener.setZoomRange(0, 2);
        PhotoPlayView view = this.photoView;
        if (view != null) {
            view.clearBitmap();
        }
        this.playing = false;
        if (displaySettings.notifyOnDone) {
            this.mapControl.redrawTrackOverlay();
            this.playbackHelper.stop();
            MapTrackController track = this.mapTrack;
            if (track != null) {
                track.setPoints(this.trackPoints);
                this.mapTrack.attach(this.mapControl.map, this.mapControl.trackOverlay);
            }
        }
    }

    /**
     * Returns a square bitmap of targetPx on each side. Both sides use the same value, so
     * non-square icons are stretched.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float targetPx) {
        float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        int size = (int) targetPx;
        return Bitmap.createScaledBitmap(bitmap, size, size, false);
    }

    /**
     * Converts a dp size to pixels with the app's display density. 24 dp at density 2.75 gives 66
     * px.
     */
    public Bitmap scaleBitmapDensity(Bitmap bitmap, int baseSizeDp) {
        int size = (int) (baseSizeDp * AppContext.getInstance().getContext().getResources().getDisplayMetrics().density);
        return Bitmap.createScaledBitmap(bitmap, size, size, false);
    }

    /**
     * Only x matters. The result is the sample index mapped to that pixel column, or -1 when
     * drawGraph mapped nothing there.
     */
    int findMarkerIndexAt(Point point) {
        if (this.pixelIndex.indexOfKey(point.x) >= 0) {
            return this.pixelIndex.get(point.x);
        }
        return -1;
    }

    /**
     * Each finished download rebuilds the cache so the percentage and bar advance.
     */
    void incrementDownloadDone() {
        this.downloadDone++;
        requestRedraw();
        invalidate();
    }

    void incrementDownloadTotal() {
        this.downloadTotal++;
    }

    /**
     * resetLayout runs first so the ranges exist before any draw. The touch listener sends
     * two-finger events only to the scale detector, and sends down, move and up to the handlers.
     * The listener is paused while a finger is down and resumed on up.
     */
    void initView() {
        resetLayout();
        this.markerIcon = scaleBitmapDensity(this.iconProvider.getIconBitmap(800009), 24);
        this.markerAnchor = this.iconProvider.getIconAnchor(800009);
        this.scaleDetector = new ScaleGestureDetector(this.context, this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View touchView, MotionEvent event) {
                touchView.performClick();
                if (!SectionView.this.touchEnabled) {
                    return true;
                }
                if (event.getPointerCount() == 2) {
                    SectionView.this.listener.setRunning(false);
                    SectionView.this.scaleDetector.onTouchEvent(event);
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        Log.d("debug", "touch move");
                        SectionView.this.onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        SectionView.this.listener.setRunning(false);
                        SectionView.this.scaleBase = SectionView.this.viewScale;
                        Log.d("debug", "touch down");
                        SectionView.this.onTouchDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("debug", "touch up");
                        SectionView.this.onTouchUp(event);
                        SectionView.this.listener.setRunning(true);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Chooses the palette for the current minY and maxY. Colour mode 0 uses the palette tile
     * provider when it is visible, else palette 1 above map zoom 19, else palette 0. Modes 1 to 4
     * map to palettes 2 to 5, and anything else to 2.
     */
    void updateRenderStyle() {
        int mode = displaySettings.colorMode;
        FileNames.ArrayPair style;
        if (mode == 0) {
            if (this.mapControl.paletteTileProvider != null && this.mapControl.paletteTileProvider.isVisible()) {
                style = this.mapControl.paletteTileProvider.palettes.buildGradient(this.minY, this.maxY, 99);
            } else if (this.mapControl.zoom > 19) {
                style = this.paletteManager.buildGradient(this.minY, this.maxY, 1);
            } else {
                style = this.paletteManager.buildGradient(this.minY, this.maxY, 0);
            }
        } else if (mode == 1) {
            style = this.paletteManager.buildGradient(this.minY, this.maxY, 2);
        } else if (mode == 2) {
            style = this.paletteManager.buildGradient(this.minY, this.maxY, 3);
        } else if (mode == 3) {
            style = this.paletteManager.buildGradient(this.minY, this.maxY, 4);
        } else if (mode == 4) {
            style = this.paletteManager.buildGradient(this.minY, this.maxY, 5);
        } else {
            style = this.paletteManager.buildGradient(this.minY, this.maxY, 2);
        }
        this.renderStyle = style;
    }

    /**
     * The app-wide helpers must be assigned before initView, because resetLayout reads the map
     * control and palettes and initView loads icons. In the layout editor all of this is skipped.
     */
    void init(Context context) {
        this.context = context;
        if (!isInEditMode()) {
            SuperDemApplication appState = (SuperDemApplication) ((Activity) context).getApplication();
            this.handlerThread = new HandlerThread("smartGraphThread");
            this.handlerThread.start();
            this.workerHandler = new Handler(this.handlerThread.getLooper());
            this.mapControl = appState.mapControl;
            this.iconProvider = appState.iconProvider;
            this.displaySettings = SettingsStore.getInstance();
            this.paletteManager = appState.paletteManager;
            this.userActivity = appState.userActivity;
            initView();
        }
    }

    boolean isPlaying() {
        return this.playing;
    }

    /**
     * Without a menu bar, the spec size is used, or a quarter of the screen height when emptyView
     * is set. With a menu bar, width is the screen width times viewScale when zoomed in, and
     * height is the space left under the bars: all of it in status 1, otherwise 40%.
     */
    void measureView(int widthSpec, int heightSpec) {
        int width;
        if (!isInEditMode()) {
            SuperDemApplication appState = (SuperDemApplication) ((Activity) this.context).getApplication();
            View.MeasureSpec.getMode(widthSpec);
            LinearLayout menu = this.menuBar;
            if (menu == null) {
                width = View.MeasureSpec.getSize(widthSpec);
                int height = View.MeasureSpec.getSize(heightSpec);
                this.viewWidth = width;
                int screenHeight;
                if (this.emptyView != null && (screenHeight = appState.screenHeight) > 0) {
                    this.viewHeight = screenHeight / 4;
                } else {
                    this.viewHeight = height;
                }
            } else {
                int screenWidth = appState.screenWidth;
                int screenHeight = appState.screenHeight;
                int menuHeight = menu.getHeight();
                int bottomBarHeight = this.bottomBar.getHeight();
                int bottomViewHeight = 0;
                RelativeLayout bottom = this.bottomView;
                if (bottom != null) {
                    bottomViewHeight = bottom.getHeight();
                }
                double scale = this.viewScale;
                int scaledWidth = scale > 1.0 ? (int) (screenWidth * scale) : screenWidth;
                int orientation = appState.orientation;
                this.viewWidth = scaledWidth;
                int status = this.viewStatus;
                // Example: a 2000 px screen with a 150 px menu and a 120 px bottom bar leaves 1730
                // px. Status 1 uses all 1730 px, and other states use 692 px.
                this.viewHeight = (orientation == 1 ? status == 1 : status == 1)
                        ? screenHeight - menuHeight - bottomBarHeight - bottomViewHeight
                        : (screenHeight - menuHeight - bottomBarHeight - bottomViewHeight) * 4 / 10;
                width = this.viewWidth;
            }
        } else {
            width = this.viewWidth;
        }
        setMeasuredDimension(width, this.viewHeight);
    }

    /**
     * longPressPending is cleared before posting, so one press fires once. On the main thread,
     * play mode calls reset on the listener and other modes call start.
     */
    void notifyLongPress() {
        if (this.longPressPending) {
            this.longPressPending = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SectionView view = SectionView.this;
                    boolean inPlayMode = view.playMode;
                    MapControlCallbacks sectionListener = view.listener;
                    if (inPlayMode) {
                        sectionListener.reset();
                    } else {
                        sectionListener.start();
                    }
                }
            });
        }
    }

    /**
     * Makes a new bitmap per rebuild and draws the graph, unless info-only, before recomputing
     * ranges, ticks and zoom. This discards the head room drawGraph added, and the next draw
     * starts from fresh ranges. The panel is then drawn into the same bitmap.
     */
    void renderCache(Canvas canvas) {
        this.cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(this.cacheBitmap);
        RectF panelBounds = !this.infoOnly ? drawGraph(bitmapCanvas) : FileNames.makeRectF(0.0F, 0.0F, getWidth(), getHeight());
        computeRanges();
        computeTicks();
        adjustZoom();
        if (!this.suspended) {
            drawInfoPanel(bitmapCanvas, panelBounds);
        }
    }

    /**
     * Forwards the amplified pinch factor together with the zoom value at gesture start.
     */
    void applyScale(double scale) {
        this.listener.setCenter(scale, this.scaleBase);
    }

    /**
     * Starts playback only in play mode with at least one point and a positive segment span. A
     * zero span calls stopPlay and returns false. The two posts share one worker thread, so the
     * map track loads its time range before the main-thread setup is posted.
     */
    boolean startPlay() {
        if (this.playMode) {
            this.markerIndex = 0;
            this.mapControl.redrawTrackOverlay();
            this.playbackHelper.stop();
            if (this.trackPoints.size() > 0) {
                // Final because the inner runnable reads it to compute playScale.
                final long totalSpan = getPlayTotalSpan();
                if (totalSpan > 0L) {
                    this.playing = true;
                    this.seekPending = false;
                    ((Activity) this.context).getWindow().addFlags(128);
                    this.listener.setZoomRange(0, 0);
                    this.menuBar.setBusy(true);
                    this.workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SectionView.this.displaySettings.notifyOnDone) {
                                MapTrackController track = SectionView.this.mapTrack;
                                if (track != null) {
                                    ArrayList<TrackPoint> points = SectionView.this.trackPoints;
                                    track.loadRange(new Date(SectionView.this.trackPoints.get(0).time),
                                            new Date(points.get(points.size() - 1).time), -1);
                                    SectionView.this.mapTrack.setCurrentTime(new Date(SectionView.this.trackPoints.get(0).time));
                                    SectionView.this.mapTrack.setPoints(SectionView.this.trackPoints);
                                }
                            }
                        }
                    });
                    this.workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    PhotoPlayView view = SectionView.this.photoView;
                                    if (view != null) {
                                        view.setStyle(0);
                                    }
                                    SectionView.this.savedSuspended = SectionView.this.suspended;
                                    SectionView.this.setSuspended(true);
                                    SectionView.this.playWindowMs = SectionView.this.displaySettings.idleTimeoutMs;
                                    // compress the track time span into the configured playback duration
                                    SectionView.this.playScale = (double) SectionView.this.playWindowMs / totalSpan;
                                    // Capping at 1 means tracks shorter than the window play in
                                    // real time instead of slowed down.
                                    if (SectionView.this.playScale > 1.0) {
                                        SectionView.this.playScale = 1.0;
                                    }
                                    // Seeds the clock at the first point's scaled epoch time,
                                    // since markerIndex was set to 0 above.
                                    SectionView.this.playElapsed = (long) (SectionView.this.trackPoints
                                            .get(SectionView.this.markerIndex).time * SectionView.this.playScale);
                                    // Runs the first tick at once. Each later tick is scheduled by
                                    // getCurrentPlay itself.
                                    SectionView.this.getCurrentPlay();
                                    SectionView.this.invalidateView(true);
                                    SectionView.this.menuBar.setBusy(false);
                                }
                            });
                        }
                    });
                    return true;
                }
                stopPlay();
            }
        }
        return false;
    }

    /**
     * Clearing infoRect resets bubble easing and lets the panel show again. The four steps must
     * run in this order, since each reads the fields the previous one sets.
     */
    void resetLayout() {
        this.infoRect = new RectF();
        computeRanges();
        computeTicks();
        adjustZoom();
        updateRenderStyle();
    }

    void setGridHidden(boolean hidden) {
        this.gridHidden = hidden;
    }

    void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    void setHideProfile(boolean hide) {
        this.hideProfile = hide;
    }

    /**
     * A hover sample is kept only when its distance is zero or more. Otherwise hasHover stays
     * false and the previous hoverSample is left in place.
     */
    void setMarkerInfo(boolean isProfile, FileNames.MixedRecord sample) {
        this.profileMode = isProfile;
        this.hasHover = false;
        double distance = sample.first;
        if (distance >= 0.0) {
            this.hasHover = true;
            this.hoverSample = new FileNames.MixedRecord(distance, sample.second, sample.third, sample.fourth,
                    sample.fifth, sample.sixth);
        }
    }

    /**
     * Stops playback as stopPlay does, without restoring the suspended state, and empties every
     * data list and the pixel map.
     */
    void clearData() {
        ((Activity) this.context).getWindow().clearFlags(128);
        cancelPlayTimer();
        this.listener.setZoomRange(0, 2);
        PhotoPlayView view = this.photoView;
        if (view != null) {
            view.clearBitmap();
        }
        this.playing = false;
        this.sectionSamples.clear();
        this.altitudeSamples.clear();
        this.trackPoints.clear();
        this.pixelIndex.clear();
        this.profileSamples.clear();
        this.buildingSamples.clear();
    }

    void clearBuildings() {
        this.buildingSamples.clear();
        this.highlighted = false;
    }

    void resetDownloadCounts() {
        this.downloadTotal = 0;
        this.downloadDone = 0;
    }

    /**
     * Runs one playback tick on the main thread. It advances the clock by one step, and once the
     * clock passes the last point it moves the map to that point and stops. Otherwise it finds the
     * segment the clock is in, moves the map to a position blended between its two end points, and
     * schedules the next tick or waits for a photo to finish.
     */
    void getCurrentPlay() {
        if (!isPlaying()) {
            return;
        }
        int marker = this.markerIndex;
        if (marker >= 0 && marker < this.trackPoints.size()) {
            long elapsed = this.playElapsed += this.playStepMs;
            ArrayList<TrackPoint> points = this.trackPoints;
            int size = points.size();
            boolean scheduleNext = true;
            // The end test compares the clock with the last point's scaled time, and the map then
            // jumps to that exact point.
            if (elapsed >= (long) (points.get(size - 1).time * this.playScale)) {
                int last = this.markerIndex = this.trackPoints.size() - 1;
                this.listener.setViewport(this.trackPoints.get(last).latitude,
                        this.trackPoints.get(this.markerIndex).longitude, this.markerIndex, 1, true);
                invalidateView(false);
                stopPlay();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }, 1000L);
                return;
            }
            // The first point whose scaled time is still ahead of the clock marks the segment end,
            // and previous becomes the new marker.
            for (int i = this.markerIndex + 1; i < this.trackPoints.size(); i++) {
                if (this.playElapsed < (long) (this.trackPoints.get(i).time * this.playScale)) {
                    int previous = i - 1;
                    if (previous >= 0) {
                        // A gap of 2,400,000 ms is 40 minutes. The clock is set one step short of
                        // the next point, so the following tick lands on it.
                        if ((this.trackPoints.get(previous).flags & 2) == 2
                                || this.trackPoints.get(i).time - this.trackPoints.get(previous).time >= 2400000L) {
                            // jump over segment breaks and long pauses
                            this.playElapsed = (long) (this.trackPoints.get(i).time * this.playScale) - this.playStepMs;
                        } else {
                            double span = (this.trackPoints.get(i).time - this.trackPoints.get(previous).time) * this.playScale;
                            // Blending weights: with previous at 0, next at 100 and the clock at
                            // 25, sinceStart is 25 and untilEnd is 75. The position is then a
                            // quarter of the way from previous to next.
                            double sinceStart = this.playElapsed - this.trackPoints.get(previous).time * this.playScale;
                            double untilEnd = this.trackPoints.get(i).time * this.playScale - this.playElapsed;
                            Date date = new Date(this.trackPoints.get(previous).time);
                            MapTrackController track;
                            // When a photo exists at the segment start, no tick is scheduled here.
                            // The photo view's done callback restarts the timer: at the normal
                            // period after a seek, otherwise at 10 ms after stepping the clock
                            // back one step.
                            if (this.displaySettings.notifyOnDone && (track = this.mapTrack) != null && track.hasPhotoAt(date)) {
                                this.seekPending = false;
                                this.mapTrack.detach(this.mapControl.map, this.mapControl.trackOverlay);
                                ResultCallback<PlayPosition> callback = new ResultCallback<PlayPosition>() {
                                    @Override
                                    public void onResult(PlayPosition entry) {
                                        int recent = new Date().getTime() - SectionView.this.lastPlayCheck < 1000L ? 1 : 0;
                                        ValueProvider<Boolean> onDone = new ValueProvider<Boolean>() {
                                            @Override
                                            public Boolean get() {
                                                SectionView.this.lastPlayCheck = new Date().getTime();
                                                Timer timer;
                                                PlayTimerTask task;
                                                long delay;
                                                long period;
                                                if (!SectionView.this.seekPending) {
                                                    SectionView.this.playElapsed = SectionView.this.playElapsed - SectionView.this.playStepMs;
                                                    SectionView.this.playTimer = new Timer();
                                                    SectionView.this.playTask = new PlayTimerTask();
                                                    timer = SectionView.this.playTimer;
                                                    task = SectionView.this.playTask;
                                                    delay = 10L;
                                                    period = 10L;
                                                } else {
                                                    SectionView.this.playTimer = new Timer();
                                                    SectionView.this.playTask = new PlayTimerTask();
                                                    timer = SectionView.this.playTimer;
                                                    task = SectionView.this.playTask;
                                                    delay = SectionView.this.playStepMs;
                                                    period = SectionView.this.playStepMs;
                                                }
                                                timer.schedule(task, delay, period);
                                                return Boolean.TRUE;
                                            }
                                        };
                                        PhotoPlayView view = SectionView.this.photoView;
                                        if (view != null) {
                                            view.showPhoto(entry.bitmap, entry.time, entry.index, entry.heading, recent,
                                                    false, onDone);
                                        }
                                    }
                                };
                                this.mapTrack.loadPhoto(date, callback);
                                scheduleNext = false;
                            } else {
                                scheduleNext = true;
                            }
                            if (span > 0.0) {
                                double latitude = (this.trackPoints.get(i).latitude * sinceStart
                                        + this.trackPoints.get(previous).latitude * untilEnd) / span;
                                double longitude = (this.trackPoints.get(i).longitude * sinceStart
                                        + this.trackPoints.get(previous).longitude * untilEnd) / span;
                                this.listener.setVisible(false);
                                this.listener.setViewport(latitude, longitude, this.markerIndex, 1, true);
                            } else {
                                double latitude = this.trackPoints.get(i).latitude;
                                double longitude = this.trackPoints.get(i).longitude;
                                this.listener.setVisible(false);
                                this.listener.setViewport(latitude, longitude, this.markerIndex, 1, true);
                            }
                            this.listener.setZoomRange(previous, 1);
                            invalidateView(false);
                        }
                    }
                    this.markerIndex = previous;
                    // Dividing by playScale turns the clock back into track epoch milliseconds for
                    // the listener.
                    this.listener.setTime((long) (this.playElapsed / this.playScale));
                    if (scheduleNext) {
                        this.playTimer = new Timer();
                        PlayTimerTask task = this.playTask = new PlayTimerTask();
                        Timer timer = this.playTimer;
                        long delay;
                        long period = delay = this.playStepMs;
                        timer.schedule(task, delay, period);
                    }
                    return;
                }
            }
        }
        stopPlay();
    }

    /**
     * Counts runs of equal fifth values in sectionSamples. Fifth values 1, 1, 2, 2, 3 give 3 runs,
     * and an empty list gives 0.
     */
    int getIndexCount() {
        int size = this.sectionSamples.size();
        int i = 0;
        if (size > 0) {
            int segment = this.sectionSamples.get(0).fifth;
            int count = 1;
            for (; i < this.sectionSamples.size(); i++) {
                if (this.sectionSamples.get(i).fifth != segment) {
                    segment = this.sectionSamples.get(i).fifth;
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Returns the first sample of each run. The first entry is the stored object itself and later
     * entries are new copies.
     */
    ArrayList<FileNames.MixedRecord> getIndexData() {
        ArrayList<FileNames.MixedRecord> list = new ArrayList<>();
        if (this.sectionSamples.size() > 0) {
            int segment = this.sectionSamples.get(0).fifth;
            list.add(this.sectionSamples.get(0));
            for (int i = 1; i < this.sectionSamples.size(); i++) {
                if (this.sectionSamples.get(i).fifth != segment) {
                    segment = this.sectionSamples.get(i).fifth;
                    list.add(new FileNames.MixedRecord(this.sectionSamples.get(i).first,
                            this.sectionSamples.get(i).second, this.sectionSamples.get(i).third,
                            this.sectionSamples.get(i).fourth, this.sectionSamples.get(i).fifth,
                            this.sectionSamples.get(i).sixth));
                }
            }
        }
        return list;
    }

    /**
     * Sums the durations of the segments closed by flag bit 2, leaving out the gaps between them.
     * Times 0, 10, 20 (closing), 100, 130 give 20 + 30 = 50. A single point gives 0.
     */
    long getPlayTotalSpan() {
        long span = 0L;
        int segmentStart = 0;
        for (int i = 1; i < this.trackPoints.size(); i++) {
            ArrayList<TrackPoint> points = this.trackPoints;
            int previous = i - 1;
            if ((points.get(previous).flags & 2) == 2) {
                span += this.trackPoints.get(previous).time - this.trackPoints.get(segmentStart).time;
                segmentStart = i;
            } else if (i == this.trackPoints.size() - 1) {
                span += this.trackPoints.get(i).time - this.trackPoints.get(segmentStart).time;
            }
        }
        return span;
    }

    /**
     * Null when no part of the view is visible on screen.
     */
    public Rect getRect() {
        Rect rect = new Rect();
        if (getGlobalVisibleRect(rect, new Point())) {
            return rect;
        }
        return null;
    }

    /**
     * Copies both lists so later changes by the caller do not affect drawing. When trackAnalyzer
     * is present, it fills climb, descent, distances and speeds from the whole track and sets
     * statsReady.
     */
    void setTrackData(ArrayList<FileNames.LongMixedRecord> samples, ArrayList<TrackPoint> points, boolean timed) {
        this.altitudeSamples.clear();
        for (int i = 0; i < samples.size(); i++) {
            this.altitudeSamples.add(new FileNames.LongMixedRecord(samples.get(i).first, samples.get(i).second,
                    samples.get(i).third, samples.get(i).fourth, samples.get(i).fifth, samples.get(i).sixth));
        }
        this.trackPoints.clear();
        for (int i = 0; i < points.size(); i++) {
            this.trackPoints.add(new TrackPoint(points.get(i).latitude, points.get(i).longitude, points.get(i).altitude,
                    points.get(i).heading, points.get(i).speed, points.get(i).time, points.get(i).accuracy,
                    points.get(i).name, points.get(i).reading, points.get(i).memo, points.get(i).icon,
                    points.get(i).flags, points.get(i).comment));
        }
        this.timeBased = timed;
        if (points.size() > 0 && this.trackAnalyzer != null) {
            // The seed uses 99999 for the fields that keep a minimum, so any real value replaces
            // it.
            TrackStats initial = new TrackStats(0L, 0.0, 99999.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 99999.0,
                    0.0, 0.0);
            TrackStats stats = this.trackAnalyzer.computeSegmentStats(points, 0, points.size() - 1, initial);
            this.accumulatedUp = stats.accumulatedAscent;
            this.accumulatedDown = stats.accumulatedDescent;
            this.totalDistance = stats.distance;
            this.totalLength = stats.surfaceDistance;
            this.maxSpeed = stats.maxSpeed;
            this.minSpeed = stats.minSpeed;
            this.averageSpeed = stats.averageSpeed;
            this.statsReady = true;
        }
    }

    void selectMarker(int index) {
        this.markerIndex = index;
        syncPlayPosition();
        invalidateView(false);
    }

    /**
     * Entering play mode puts the pin on the first point and hides the touch circle. Leaving does
     * the reverse.
     */
    void setPlayMode(boolean enabled) {
        this.playMode = enabled;
        if (enabled) {
            this.markerIndex = 0;
            this.touchedIndex = -1;
        } else {
            this.markerIndex = -1;
            this.touchedIndex = 0;
        }
        syncPlayPosition();
    }

    /**
     * Nulling playTimer also makes any tick already posted to the main thread return early.
     */
    void cancelPlayTimer() {
        Timer timer = this.playTimer;
        if (timer != null) {
            timer.cancel();
            this.playTimer = null;
        }
    }

    /**
     * Tests the press in order: near the pin or circle starts a drag, inside the bubble arms the
     * pin toggle, inside the plot arms a long press or tap. Any other press resumes the listener.
     * The marker test comes first, so it wins where the bubble overlaps.
     */
    boolean onTouchDown(MotionEvent event) {
        float density = getResources().getDisplayMetrics().density;
        PointF tapPoint = new PointF(event.getX(), event.getY());
        this.touchedMarker = false;
        if (!this.draggingMarker) {
            Log.d("debug", String.format(Locale.US, "Maker %f-%f",
                    Float.valueOf(Math.abs(tapPoint.x - this.lastMarkerPoint.x)),
                    Float.valueOf(Math.abs(tapPoint.y - this.lastMarkerPoint.y))));
            float distanceX = Math.abs(tapPoint.x - this.lastMarkerPoint.x);
            float threshold = density * 20.0F;
            if (distanceX <= threshold && Math.abs(tapPoint.y - this.lastMarkerPoint.y) <= threshold) {
                Log.d("debug", "marker on");
                this.draggingMarker = true;
                this.touchAnchor = tapPoint;
                this.listener.setRunning(false);
                return true;
            }
            if (this.infoRect.contains(tapPoint.x, tapPoint.y)) {
                this.draggingPlot = true;
                return false;
            } else if (this.plotRect.contains(tapPoint.x, tapPoint.y)) {
                this.listener.setRunning(false);
                this.longPressPending = true;
                this.pressPoint = tapPoint;
                this.pressTime = new Date().getTime();
                return false;
            }
        }
        this.listener.setRunning(true);
        return false;
    }

    /**
     * Ends a drag, toggles bubble pinning after a tap on the bubble, or resolves a plot press. A
     * press held 600 ms within 10 px fires the long press; otherwise the sample under x is
     * selected and the listener is told.
     */
    boolean onTouchUp(MotionEvent event) {
        if (this.draggingMarker) {
            this.draggingMarker = false;
            this.listener.setRunning(true);
        } else if (this.draggingPlot) {
            this.draggingPlot = false;
            SettingsStore settings = this.displaySettings;
            if (settings.bubblePinned) {
                settings.bubblePinned = false;
            } else synchronized (this) {
                Timer timer = this.bubbleTimer;
                if (timer != null) {
                    timer.cancel();
                    this.bubbleTimer = null;
                }
                this.displaySettings.bubblePinned = true;
            }
            invalidateView(false);
        } else if (this.longPressPending) {
            PointF upPoint = new PointF(event.getX(), event.getY());
            if (Math.abs(upPoint.x - this.pressPoint.x) < 10.0F && Math.abs(upPoint.y - this.pressPoint.y) < 10.0F
                    && new Date().getTime() - this.pressTime >= 600L) {
                notifyLongPress();
                this.longPressPending = false;
                return true;
            }
            this.longPressPending = false;
            int index = findMarkerIndexAt(new Point((int) upPoint.x, (int) upPoint.y));
            if (index != -1) {
                if (!this.playMode) {
                    this.touchedIndex = index;
                    this.markerIndex = -1;
                } else {
                    this.touchedIndex = -1;
                    this.markerIndex = index;
                    syncPlayPosition();
                }
            }
            setTouchedMarker(false);
            return true;
        }
        return false;
    }

    /**
     * During a drag, only horizontal movement selects a new sample. A long press can also fire
     * during a move once held 600 ms in place. Moving off the bubble cancels the pin toggle.
     */
    boolean onTouchMove(MotionEvent event) {
        if (this.draggingMarker) {
            PointF movePoint = new PointF(event.getX(), event.getY());
            if (Math.abs(this.touchAnchor.x - movePoint.x) > 0.0) {
                this.touchAnchor = movePoint;
                int index = findMarkerIndexAt(new Point((int) movePoint.x, (int) movePoint.y));
                if (index != -1) {
                    if (!this.playMode) {
                        this.touchedIndex = index;
                        this.markerIndex = -1;
                    } else {
                        this.touchedIndex = -1;
                        this.markerIndex = index;
                        syncPlayPosition();
                    }
                }
                setTouchedMarker(false);
                this.listener.setRunning(false);
                return true;
            }
        } else if (this.longPressPending) {
            PointF movePoint = new PointF(event.getX(), event.getY());
            if (Math.abs(movePoint.x - this.pressPoint.x) < 10.0F && Math.abs(movePoint.y - this.pressPoint.y) < 10.0F
                    && new Date().getTime() - this.pressTime >= 600L) {
                notifyLongPress();
                this.longPressPending = false;
                return true;
            }
        } else if (this.draggingPlot) {
            PointF movePoint = new PointF(event.getX(), event.getY());
            if (!this.infoRect.contains(movePoint.x, movePoint.y)) {
                this.draggingPlot = false;
            }
        }
        return false;
    }

    /**
     * Puts the clock at the marker's scaled time and flags a seek, so a pending photo callback
     * resumes without stepping back.
     */
    void syncPlayPosition() {
        int index = this.markerIndex;
        if (index >= 0 && index < this.trackPoints.size()) {
            this.playElapsed = (long) (this.trackPoints.get(this.markerIndex).time * this.playScale);
            this.seekPending = true;
            if (this.displaySettings.notifyOnDone) {
                MapTrackController track = this.mapTrack;
                if (track != null) {
                    track.setCurrentTime(new Date(this.trackPoints.get(this.markerIndex).time));
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A drift over 10 px between the last drawn size and the measured size forces a full
        // rebuild.
        if (Math.abs(this.canvasRect.width() - this.viewWidth) > 10.0F
                || Math.abs(this.canvasRect.height() - this.viewHeight) > 10.0F) {
            this.needsRedraw = true;
        }
        if (this.needsRedraw) {
            renderCache(canvas);
        }
        drawCache(canvas);
        if (this.playMode) {
            drawMarker(canvas, this.markerIndex);
        }
        if (!this.infoOnly) {
            drawTouchPoint(canvas, this.touchedIndex);
        }
        // Clearing this after the frame limits a hide request to one frame. The bubble returns on
        // the next redraw from any other cause.
        this.bubbleSuppressed = false;
        this.needsRedraw = false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        measureView(widthSpec, heightSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode() && this.handlerThread == null) {
            this.handlerThread = new HandlerThread("smartGraphThread");
            this.handlerThread.start();
            this.workerHandler = new Handler(this.handlerThread.getLooper());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (this.handlerThread != null) {
            // quitSafely lets messages already due finish before the thread stops.
            this.handlerThread.quitSafely();
            this.handlerThread = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Log.d("debug", "onScale factor:" + scaleGestureDetector.getScaleFactor());
        // The factor's distance from 1 is doubled, so 1.05 becomes 1.10 and 0.95 becomes 0.90.
        applyScale((scaleGestureDetector.getScaleFactor() - 1.0) * 2.0 + 1.0);
        // Reloaded from viewScale, which setSectionViewScale changes, so each step builds on the
        // current zoom.
        this.scaleBase = this.viewScale;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        Log.d("debug", "onScale factor begin:" + scaleGestureDetector.getScaleFactor());
        this.scaleBase = this.viewScale;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    void requestRedraw() {
        invalidateView(true);
    }

    void invalidateView(boolean redraw) {
        this.needsRedraw = redraw;
        invalidate();
    }

    void setDownloading(boolean isDownloading) {
        this.downloading = isDownloading;
        if (!isDownloading) {
            resetDownloadCounts();
        }
    }

    void setInfoOnlyMode(boolean infoOnly) {
        this.infoOnly = infoOnly;
    }

    void setLimitOverFlag(boolean overflow) {
        this.limitOverflow = overflow;
    }

    void setListener(MapControlCallbacks sectionListener) {
        this.listener = sectionListener;
    }

    void setMarker(int index) {
        this.markerIndex = index;
        syncPlayPosition();
    }

    void setSectionGraphRatio(int ratio) {
        this.ratioIndex = ratio;
    }

    void setSectionGraphType(int type) {
        this.graphType = type;
    }

    void setSectionViewScale(double scale) {
        this.viewScale = scale;
    }

    void setSectionViewStatus(int status) {
        this.viewStatus = status;
        // The full-height state doubles the marker size.
        this.markerSize = status == 1 ? 48.0F : 24.0F;
    }

    void setTouched(int index) {
        this.touchedIndex = index;
    }

    /**
     * Outside play mode, it redraws and moves the map to the touched section sample, unless the
     * view is in the full-height state. In play mode it forwards the marker as the selection.
     */
    void setTouchedMarker(boolean updateBubble) {
        if (this.touchedIndex != -1 && !this.playMode) {
            invalidateView(false);
            this.listener.setVisible(false);
            if (this.viewStatus != 1) {
                int index = this.touchedIndex;
                if (index >= 0 && index < this.sectionSamples.size()) {
                    this.listener.setViewport(this.sectionSamples.get(this.touchedIndex).third,
                            this.sectionSamples.get(this.touchedIndex).fourth, this.touchedIndex, 0, updateBubble);
                }
            }
        }
        if (this.markerIndex != -1 && this.playMode) {
            invalidateView(false);
            this.listener.setVisible(false);
            if (this.viewStatus != 1) {
                this.listener.setSelection(this.markerIndex, updateBubble);
            }
        }
    }

    /**
     * computeBuildings runs right after the copy, so the crossing is measured against the minY in
     * place at that moment.
     */
    void setupBuildingData(ArrayList<FileNames.ExtendedMixedRecord> arrayList) {
        this.buildingSamples.clear();
        for (int i = 0; i < arrayList.size(); ++i) {
            this.buildingSamples.add(new FileNames.ExtendedMixedRecord(arrayList.get(i).first, arrayList.get(i).second,
                    arrayList.get(i).third, arrayList.get(i).fourth, arrayList.get(i).fifth,
                    arrayList.get(i).sixth, arrayList.get(i).seventh));
        }
        computeBuildings();
    }

    void setupData(ArrayList<FileNames.MixedRecord> arrayList) {
        this.sectionSamples.clear();
        for (int i = 0; i < arrayList.size(); ++i) {
            this.sectionSamples.add(new FileNames.MixedRecord(arrayList.get(i).first, arrayList.get(i).second,
                    arrayList.get(i).third, arrayList.get(i).fourth, arrayList.get(i).fifth,
                    arrayList.get(i).sixth));
        }
    }

    void setupProfileTrack(ArrayList<FileNames.MixedRecord> arrayList) {
        this.profileSamples.clear();
        for (int i = 0; i < arrayList.size(); ++i) {
            this.profileSamples.add(new FileNames.MixedRecord(arrayList.get(i).first, arrayList.get(i).second,
                    arrayList.get(i).third, arrayList.get(i).fourth, arrayList.get(i).fifth,
                    arrayList.get(i).sixth));
        }
    }

    /**
     * Refreshes the panel figures from the list that matches the mode: track samples in play mode,
     * profile samples in profile mode, section samples otherwise. Slope angles use the
     * straight-line distance between the first and last points, so 50 m of rise over 1000 m gives
     * about 2.86 degrees.
     */
    void computeStatistics() {
        this.minAltitude = 99999.0;
        this.maxAltitude = -99999.0;
        this.altitudeDiff = 0.0;
        this.bearing = 0.0;
        this.slopeAngle = 0.0;
        this.endSlope = 0.0;
        summary:
        {
            if (this.playMode) {
                if (this.altitudeSamples.size() > 0) {
                    FileNames.LongMixedRecord first = this.altitudeSamples.get(0);
                    FileNames.LongMixedRecord last = this.altitudeSamples.get(this.altitudeSamples.size() - 1);
                    // Missing altitudes at either end leave altitudeDiff at 0.
                    if (last.third > -999900 && first.third > -999900) {
                        this.altitudeDiff = last.third - first.third;
                    }
                    this.bearing = this.geoMath.bearing(last.fourth, last.fifth, first.fourth, first.fifth);
                    double length = this.geoMath.distance(first.fourth, first.fifth, last.fourth, last.fifth);
                    this.slopeAngle = Math.atan2((last.third - first.third) / 100.0, length) * 180.0 / this.piValue;
                    this.endSlope = Math.atan2((first.third - last.third) / 100.0, length) * 180.0 / this.piValue;
                    ArrayList<TrackPoint> points = this.trackPoints;
                    // totalTime is in milliseconds, and totalSeconds is the last sample's elapsed
                    // seconds.
                    this.totalTime = points.get(points.size() - 1).time - this.trackPoints.get(0).time;
                    this.totalSeconds = last.second;
                }
            } else {
                double length;
                int firstAltitude;
                ArrayList<FileNames.MixedRecord> samples;
                if (this.profileMode) {
                    if (this.profileSamples.size() <= 0) {
                        break summary;
                    }
                    FileNames.MixedRecord first = this.profileSamples.get(0);
                    FileNames.MixedRecord last = this.profileSamples.get(this.profileSamples.size() - 1);
                    if (last.second > -999900 && first.second > -999900) {
                        this.altitudeDiff = last.second - first.second;
                    }
                    this.bearing = this.geoMath.bearing(last.third, last.fourth, first.third, first.fourth);
                    length = this.geoMath.distance(first.third, first.fourth, last.third, last.fourth);
                    this.slopeAngle = Math.atan2((last.second - first.second) / 100.0, length) * 180.0 / this.piValue;
                    firstAltitude = first.second;
                    samples = this.profileSamples;
                } else {
                    if (this.sectionSamples.size() <= 0) {
                        break summary;
                    }
                    FileNames.MixedRecord first = this.sectionSamples.get(0);
                    FileNames.MixedRecord last = this.sectionSamples.get(this.sectionSamples.size() - 1);
                    if (last.second > -999900 && first.second > -999900) {
                        this.altitudeDiff = last.second - first.second;
                    }
                    this.bearing = this.geoMath.bearing(last.third, last.fourth, first.third, first.fourth);
                    length = this.geoMath.distance(first.third, first.fourth, last.third, last.fourth);
                    this.slopeAngle = Math.atan2((last.second - first.second) / 100.0, length) * 180.0 / this.piValue;
                    firstAltitude = first.second;
                    samples = this.sectionSamples;
                }
                this.endSlope = Math.atan2((firstAltitude - samples.get(samples.size() - 1).second) / 100.0, length)
                        * 180.0 / this.piValue;
            }
        }
        // Min and max altitude are in metres, and missing values count as 0, so a gap can pull the
        // minimum to 0.
        if (this.playMode) {
            for (int i = 0; i < this.altitudeSamples.size(); i++) {
                double altitude = this.altitudeSamples.get(i).third;
                if (this.altitudeSamples.get(i).third <= -999900) {
                    altitude = 0.0;
                }
                double meters = altitude / 100.0;
                if (this.minAltitude > meters) {
                    this.minAltitude = meters;
                }
                if (this.maxAltitude < meters) {
                    this.maxAltitude = meters;
                }
            }
        } else if (this.profileMode) {
            for (int i = 0; i < this.profileSamples.size(); i++) {
                double altitude = this.profileSamples.get(i).second;
                if (this.profileSamples.get(i).second <= -999900) {
                    altitude = 0.0;
                }
                double meters = altitude / 100.0;
                if (this.minAltitude > meters) {
                    this.minAltitude = meters;
                }
                if (this.maxAltitude < meters) {
                    this.maxAltitude = meters;
                }
            }
        } else {
            for (int i = 0; i < this.sectionSamples.size(); i++) {
                double altitude = this.sectionSamples.get(i).second;
                if (this.sectionSamples.get(i).second <= -999900) {
                    altitude = 0.0;
                }
                double meters = altitude / 100.0;
                if (this.minAltitude > meters) {
                    this.minAltitude = meters;
                }
                if (this.maxAltitude < meters) {
                    this.maxAltitude = meters;
                }
            }
        }
        if (this.playMode) {
            double segment = 0.0;
            int sum = 0;
            int count = 0;
            for (int i = 0; i < this.altitudeSamples.size(); i++) {
                if (i > 0) {
                    double step = this.altitudeSamples.get(i).first - this.altitudeSamples.get(i - 1).first;
                    double current = this.altitudeSamples.get(i).third;
                    if (current <= -999900.0) {
                        current = 0.0;
                    }
                    segment += step;
                    sum = (int) (sum + current);
                    count++;
                    if (segment >= 10.0) {
                        segment = 0.0;
                        sum = 0;
                        count = 0;
                    }
                }
            }
        } else if (!this.statsReady) {
            this.accumulatedUp = 0.0;
            this.accumulatedDown = 0.0;
            this.totalLength = 0.0;
            double segment = 0.0;
            int sum = 0;
            int count = 0;
            int previousAverage = 0;
            for (int i = 0; i < this.sectionSamples.size(); i++) {
                if (i > 0) {
                    double step = this.sectionSamples.get(i).first - this.sectionSamples.get(i - 1).first;
                    double rise = this.sectionSamples.get(i).second - this.sectionSamples.get(i - 1).second;
                    // Surface length adds the horizontal step and the height change in metres by
                    // Pythagoras for each pair.
                    this.totalLength += Math.hypot(step, rise / 100.0);
                    double current = this.sectionSamples.get(i).second;
                    if (current <= -999900.0) {
                        current = 0.0;
                    }
                    segment += step;
                    sum = (int) (sum + current);
                    count++;
                    // accumulate climb and descent over averaged 10 m stretches
                    if (segment >= 10.0) {
                        // Example: samples 5 m apart at 10000, 10200 and 10400 cm reach 10 m at
                        // the third sample. Its stretch averages 10300, against a start of 10000,
                        // so 3 m is added to the climb.
                        int average = sum / count;
                        double change = (average - previousAverage) / 100.0;
                        if (change > 0.0) {
                            this.accumulatedUp += change;
                        } else {
                            this.accumulatedDown += change;
                        }
                        previousAverage = average;
                        segment = 0.0;
                        sum = 0;
                        count = 0;
                    }
                } else {
                    // The first sample seeds the running average, with a missing altitude counted
                    // as 0.
                    previousAverage = this.sectionSamples.get(i).second;
                    if (previousAverage <= -999900) {
                        previousAverage = 0;
                    }
                }
            }
        }
        // The area uses the first sample of each run as corners and needs at least three. Corners
        // are turned into local coordinates around the first corner, and the shoelace sum uses
        // their first and third components.
        if (this.infoOnly) {
            this.area = 0.0;
            if (getIndexCount() > 2) {
                ArrayList<FileNames.MixedRecord> corners = getIndexData();
                ArrayList<FileNames.TripleRecord> points = new ArrayList<>();
                this.geoMath.setReference(corners.get(0).third, corners.get(0).fourth, corners.get(0).second / 100.0);
                for (int i = 0; i < corners.size(); i++) {
                    FileNames.DoubleTriple local = this.geoMath.geodeticToEnu(corners.get(i).third, corners.get(i).fourth,
                            corners.get(i).second / 100.0);
                    points.add(new FileNames.TripleRecord(local.first, local.second, local.third));
                }
                // shoelace formula over the horizontal plane
                this.area = points.get(points.size() - 1).first * points.get(0).third
                        - points.get(0).first * points.get(points.size() - 1).third;
                for (int i = 1; i < points.size(); i++) {
                    double sum = this.area;
                    int previous = i - 1;
                    this.area = sum + (points.get(previous).first * points.get(i).third - points.get(i).first * points.get(previous).third);
                }
                this.area = Math.abs(this.area) * 0.5;
            }
        }
    }

    /**
     * Scans every loaded list for the altitude, distance, speed, time and elapsed bounds and
     * stores them raw for computeTicks. highest and lowSpeed start at 0, so the altitude top never
     * goes below 0 and the speed range always includes 0.
     */
    void computeRanges() {
        boolean play = this.playMode;
        int maxElapsed = 0;
        if (play && !this.timeBased) {
            int type = this.graphType;
            // Without times, time axes fall back to distance. Speed types 2 and 3 become type 0 as
            // well.
            if (type == 2 || type == 3) {
                this.graphType = 0;
            }
        }
        double farthest = 0.0;
        int lowest = 999999;
        int highest = 0;
        for (int i = 0; i < this.sectionSamples.size(); i++) {
            if (this.sectionSamples.get(i).second > -999900) {
                if (lowest >= this.sectionSamples.get(i).second) {
                    lowest = this.sectionSamples.get(i).second;
                }
                if (highest <= this.sectionSamples.get(i).second) {
                    highest = this.sectionSamples.get(i).second;
                }
            }
            if (farthest <= this.sectionSamples.get(i).first) {
                farthest = this.sectionSamples.get(i).first;
            }
        }
        // Buildings count only outside profile mode and when no ratio is active.
        if (!this.profileMode && (!this.ratioEnabled || this.ratioIndex <= -1)) {
            for (int i = 0; i < this.buildingSamples.size(); i++) {
                if (this.buildingSamples.get(i).second > -999900) {
                    if (lowest >= this.buildingSamples.get(i).second) {
                        lowest = this.buildingSamples.get(i).second;
                    }
                    if (highest <= this.buildingSamples.get(i).second) {
                        highest = this.buildingSamples.get(i).second;
                    }
                }
                if (farthest <= this.buildingSamples.get(i).first) {
                    farthest = this.buildingSamples.get(i).first;
                }
            }
        }
        int lowSpeed;
        int highSpeed;
        long firstTime;
        long lastTime;
        if (this.playMode) {
            lowSpeed = 0;
            highSpeed = 0;
            firstTime = 0L;
            lastTime = 0L;
            for (int i = 0; i < this.altitudeSamples.size(); i++) {
                long seconds;
                if (this.trackPoints.get(i).time / 1000L >= 0L && this.trackPoints.get(i).time / 1000L <= 2.147483647E09) {
                    seconds = this.trackPoints.get(i).time / 1000L;
                } else {
                    seconds = 0L;
                }
                if (i == 0) {
                    firstTime = seconds;
                }
                if (this.altitudeSamples.get(i).third > -999900) {
                    if (lowest >= this.altitudeSamples.get(i).third) {
                        lowest = this.altitudeSamples.get(i).third;
                    }
                    if (highest <= this.altitudeSamples.get(i).third) {
                        highest = this.altitudeSamples.get(i).third;
                    }
                }
                if (farthest <= this.altitudeSamples.get(i).first) {
                    farthest = this.altitudeSamples.get(i).first;
                }
                if (this.trackPoints.get(i).speed > -9999.0) {
                    if (i == 0) {
                        firstTime = seconds;
                    }
                    if (lowSpeed >= (int) (this.trackPoints.get(i).speed * 3600.0)) {
                        lowSpeed = (int) (this.trackPoints.get(i).speed * 3600.0);
                    }
                    if (highSpeed <= (int) (this.trackPoints.get(i).speed * 3600.0)) {
                        highSpeed = (int) (this.trackPoints.get(i).speed * 3600.0);
                    }
                }
                if (firstTime >= seconds) {
                    firstTime = seconds;
                }
                if (lastTime <= seconds) {
                    lastTime = seconds;
                }
                if (maxElapsed <= (int) this.altitudeSamples.get(i).second) {
                    maxElapsed = (int) this.altitudeSamples.get(i).second;
                }
            }
        } else {
            firstTime = 0L;
            lastTime = 0L;
            highSpeed = 0;
            maxElapsed = 0;
            lowSpeed = 0;
        }
        if (this.profileMode) {
            for (int i = 0; i < this.profileSamples.size(); i++) {
                if (this.profileSamples.get(i).second > -999900) {
                    if (lowest >= this.profileSamples.get(i).second) {
                        lowest = this.profileSamples.get(i).second;
                    }
                    // Profile samples extend the top by the observer height, so the sight line
                    // fits inside the plot.
                    if (highest <= this.profileSamples.get(i).second + (int) (displaySettings.observerHeight * 100.0)) {
                        highest = this.profileSamples.get(i).second + (int) (displaySettings.observerHeight * 100.0);
                    }
                }
                if (farthest <= this.profileSamples.get(i).first) {
                    farthest = this.profileSamples.get(i).first;
                }
            }
        }
        // If no valid altitude was found, the range collapses to 0, and computeTicks widens it.
        if (lowest == 999999) {
            lowest = 0;
            highest = 0;
        }
        this.minY = lowest;
        this.maxY = highest;
        this.startIndex = 0;
        this.maxDistance = (int) farthest;
        this.sectionLength = farthest;
        this.minDistance = lowSpeed;
        this.maxDistanceTick = highSpeed;
        this.minTime = (int) firstTime;
        this.maxTime = (int) lastTime;
        this.minIndex = 0;
        this.maxIndex = maxElapsed;
    }

    /**
     * Picks a tick step per axis from the step tables, clamps each to at least 1, then snaps the
     * altitude and speed ranges to whole steps. A collapsed range is widened to a default size.
     */
    void computeTicks() {
        int[] steps = this.distanceSteps;
        this.distanceStep = steps[0];
        for (int i = steps.length - 1; i >= 0; i--) {
            UnitFormatter units = this.unitFormatter;
            int step;
            if (units.distanceSystem == 0) {
                // Example: a 3700 m distance at zoom 1 needs at least 3 ticks. 1000 m gives 3, so
                // it is the first match from the top.
                if (this.maxDistance / this.distanceSteps[i] < (int) (this.viewScale * 3.0)) {
                    continue;
                }
                step = this.distanceSteps[i];
            } else {
                int converted = units.convertDistanceInt(this.maxDistance / 1000, 0);
                if (converted / this.distanceSteps[i] < (int) (this.viewScale * 3.0)) {
                    continue;
                }
                step = this.distanceSteps[i];
            }
            this.distanceStep = step;
            break;
        }
        this.timeStep = this.durationSteps[0];
        // Example: a 7200 s span needs 3 ticks. 3600 gives 2, so 1800, which gives 4, is chosen.
        for (int i = this.durationSteps.length - 1; i >= 0; i--) {
            int span = this.maxTime - this.minTime;
            if (span / this.durationSteps[i] >= (int) (this.viewScale * 3.0)) {
                this.timeStep = this.durationSteps[i];
                break;
            }
        }
        this.durationStep = this.durationSteps[0];
        for (int i = this.durationSteps.length - 1; i >= 0; i--) {
            int span = this.maxIndex - this.minIndex;
            if (span / this.durationSteps[i] >= (int) (this.viewScale * 3.0)) {
                this.durationStep = this.durationSteps[i];
                break;
            }
        }
        this.altitudeStep = this.altitudeSteps[0];
        for (int i = this.altitudeSteps.length - 1; i >= 0; i--) {
            // The altitude span is converted to display units for the test, and the chosen step is
            // converted back for the axis.
            int span = this.unitFormatter.convertAltitudeInt(this.maxY - this.minY, 1);
            if (span / this.altitudeSteps[i] >= 3) {
                this.altitudeStep = this.unitFormatter.fromDisplayAltitudeRounded(this.altitudeSteps[i], 1);
                break;
            }
        }
        this.speedStep = this.altitudeSteps[0];
        for (int i = this.altitudeSteps.length - 1; i >= 0; i--) {
            int span = this.unitFormatter.convertDistanceInt(this.maxDistanceTick - this.minDistance, 1);
            if (span / this.altitudeSteps[i] >= 3) {
                this.speedStep = this.unitFormatter.fromDisplayDistanceRounded(this.altitudeSteps[i], 1);
                break;
            }
        }
        if (this.distanceStep < 1) {
            this.distanceStep = 1;
        }
        if (this.timeStep < 1) {
            this.timeStep = 1;
        }
        if (this.durationStep < 1) {
            this.durationStep = 1;
        }
        if (this.altitudeStep < 1) {
            this.altitudeStep = 1;
        }
        if (this.speedStep < 1) {
            this.speedStep = 1;
        }
        // snap the axis ranges to whole steps with one step of head room below
        int low = this.minY;
        int step = this.altitudeStep;
        int lowSteps;
        if (low > 0) {
            lowSteps = low / step;
        } else {
            lowSteps = (-low / step + 1) * -1;
        }
        this.minY = lowSteps * step - step;
        int high = this.maxY;
        int altitudeStepValue = this.altitudeStep;
        int top = this.maxY = (high / altitudeStepValue + 1) * altitudeStepValue;
        int speedStepValue = this.speedStep;
        int lowSpeed = this.minDistance / speedStepValue * speedStepValue;
        this.minDistance = lowSpeed;
        int highSpeed = this.maxDistanceTick = (this.maxDistanceTick / speedStepValue + 1) * speedStepValue;
        if (this.maxDistance == 0) {
            this.maxDistance = 1;
        }
        int bottom = this.minY;
        // A flat altitude range gets 10000 cm above minY, and a flat speed range gets 1000 units,
        // so the scales never divide by zero.
        if (top - bottom == 0) {
            bottom += 10000;
            this.maxY = bottom;
        }
        if (highSpeed - lowSpeed == 0) {
            lowSpeed += 1000;
            this.maxDistanceTick = lowSpeed;
        }
        this.gridDivisions = this.playMode ? 5 : 4;
    }

    /**
     * With a ratio chosen on a distance graph, sets the altitude range so one vertical pixel
     * equals the horizontal metres per pixel divided by the ratio factor. It uses plotRect from
     * the last drawGraph.
     */
    void adjustZoom() {
        if (this.graphType == 0 && this.ratioEnabled) {
            int ratio = this.ratioIndex;
            if (ratio > -1 && this.maxDistance != 0 && ratio >= 0 && ratio < this.ratioFactors.length) {
                // Raises minY by one step, taking back the step of room computeTicks left below
                // the data.
                this.minY += this.altitudeStep;
                this.xScale = this.plotRect.width() / this.maxDistance;
                // Example: a 563 px tall, 1007 px wide plot over 2000 m gives xScale 0.5035 and
                // about 1118 m of height. With factor 2 that becomes 559 m, and maxY becomes minY
                // plus 55900 cm.
                this.maxY = (int) (this.plotRect.height() / this.xScale / this.ratioFactors[this.ratioIndex]) * 100 + this.minY;
                int[] steps = this.altitudeSteps;
                this.altitudeStep = steps[0];
                for (int i = steps.length - 1; i >= 0; i--) {
                    int span = this.maxY - this.minY;
                    if (span / this.altitudeSteps[i] >= 3) {
                        this.altitudeStep = this.altitudeSteps[i];
                        break;
                    }
                }
                if (this.altitudeStep < 1) {
                    this.altitudeStep = 1;
                }
            }
        }
    }

    /**
     * Runs on the Timer thread and does its work on the main looper. It cancels the timer on its
     * first run, so each schedule yields one tick, and getCurrentPlay schedules the next.
     */
    class PlayTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!SectionView.this.isPlaying()) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SectionView view = SectionView.this;
                    view.touchedIndex = -1;
                    // A null timer means playback was stopped after this tick was posted, so the
                    // tick is dropped.
                    if (view.playTimer == null) {
                        return;
                    }
                    SectionView.this.cancelPlayTimer();
                    SectionView.this.getCurrentPlay();
                }
            });
        }
    }

    /**
     * Cancels its own timer only if it is still the current one, then on the main thread hides the
     * bubble for one frame and redraws from the cache.
     */
    class BubbleHideTask extends TimerTask {
        @Override
        public void run() {
            synchronized (SectionView.this) {
                if (SectionView.this.bubbleTimer != null && SectionView.this.bubbleTask == this) {
                    SectionView.this.bubbleTimer.cancel();
                    SectionView.this.bubbleTimer = null;
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SectionView.this.bubbleSuppressed = true;
                    SectionView.this.invalidateView(false);
                }
            });
        }
    }
}
