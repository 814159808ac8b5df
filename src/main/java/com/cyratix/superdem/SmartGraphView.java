/*
 * Draws an altitude or speed profile of a track against distance, clock time or elapsed time into
 * a cached bitmap, overlays a selection pin, a title or point readout and an optional statistics
 * panel, and drives timed playback of the track. setData and setupData copy the data in;
 * computeRanges then computeSteps fill the axis bounds and grid spacing that drawGraphArea reads;
 * onDraw rebuilds the bitmap only when the size, the data or needsRedraw calls for it. While the
 * line is drawn, pixelIndexMap records which point owns each x pixel, so touches map back to
 * indices. Playback runs one Timer tick at a time, each posted to the main thread, and reports
 * positions through the listener given to setListener.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State here is shared between the main thread and Timer threads; every Timer task posts back to
 * the main looper before it touches fields, and the background handler only runs work posted by
 * startPlayback. The listener, play button, time label and action button are used without null
 * checks, so they must be assigned from outside before touches, playback or setButtonsVisible run.
 */
public class SmartGraphView extends View {

    /**
     * Background looper created in initialize, quit in onDetachedFromWindow and recreated in
     * onAttachedToWindow when it is no longer alive; graphHandler is replaced together with it.
     */
    private Handler graphHandler;
    private HandlerThread graphThread;

    /**
     * Receives selection, location, scroll, toggle and clear callbacks; touch, play and reset
     * paths dereference it without a null check, so setListener must run first.
     */
    private SmartGraphListener playListener = null;

    /**
     * Pin size in dp; drawSelectedMarker multiplies it by density, so the pin is 10 dp wide and
     * its tip sits 20 dp below the top of the plot.
     */
    float markerSize = 10;
    Context context = null;
    private SuperDemApplication app = null;
    private UnitFormatter unitConverter = UnitFormatter.getInstance();
    GeoCalculator geoCalculator = new GeoCalculator();
    /**
     * Used by computeStats to turn atan2 radians into degrees.
     */
    double PI = 3.14159265358979323846;             //PI算定用
    /**
     * Set by computeSteps to 5 when the data has times and 4 otherwise.
     */
    int columnCount = 4;
    /**
     * recalculateLayout shows the container only when both sizeReady and layoutVisible are true
     * and its size checks did not clear allowVisible.
     */
    boolean sizeReady = false;
    boolean layoutVisible = false;
    /**
     * Cleared by recalculateLayout when the display leaves too little room; setPanelVisible and
     * updatePanelVisibility then keep the container hidden even when asked to show it.
     */
    boolean allowVisible = true;
    /**
     * Parent layout whose visibility and width the panel methods manage; each of those methods
     * does nothing while it is null.
     */
    FrameLayout container = null;
    /**
     * Candidate grid spacings in metres, or in display distance units outside metric; computeSteps
     * scans from the largest down and takes the first that gives enough divisions.
     */
    int[] distanceScales = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000};
    /**
     * Altitude grid candidates compared against the converted altitude span, which stays in
     * hundredths, so 100 means one display unit; computeSteps also reuses this table for the speed
     * axis.
     */
    int[] altitudeSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000};
    /**
     * Time grid candidates in seconds, from 1 s up to 4 days, used for both the clock-time and the
     * elapsed-time axes.
     */
    int[] timeSteps = {1, 2, 5, 10, 20, 30, 60, 2 * 60, 5 * 60, 10 * 60, 20 * 60, 30 * 60, 3600, 2 * 3600, 5 * 3600, 10 * 3600, 24 * 3600, 24 * 3600 * 2, 24 * 3600 * 3, 24 * 3600 * 4};
    double[] ratioSteps = {0.5, 1, 2, 5, 10, 20, 50, 100};
    /**
     * When true, renderGraph skips the statistics panel; when false it also recomputes ranges and
     * steps before drawing it.
     */
    boolean infoPanelOff = true;
    /**
     * Makes renderGraph skip the profile and makes drawInfoPanel cover the whole view with a
     * larger font.
     */
    boolean fullScreen = false;
    /**
     * Hides only the section boundary lines; the other grid lines are still drawn.
     */
    boolean hideGrid = false;
    /**
     * Gates the track line, the pin, the statistics and playback; with it false computeRanges
     * leaves every range at its empty default and pixelIndexMap stays empty.
     */
    boolean hasTimes = true;
    boolean limitOverflow = false;
    boolean overlayEnabled = false;
    boolean markerTouched = false;

    boolean showLabels = false;
    /**
     * For data without times, values marked as emphasised in the info panel are drawn in red.
     */
    boolean highlightAlerts = false;
    int lastIndex = -1;

    /**
     * Maps an x pixel to the graph point index drawn there; cleared and refilled each time
     * drawGraphArea runs, and read by indexAtPoint, which looks only at x.
     */
    SparseIntArray pixelIndexMap = new SparseIntArray();

    /********** graph setting **********/
    int graphType = 0; //0:距離・標高 1:距離・速度 2:時刻・標高 3:時刻・速度 4:経過時間・標高 5:経過時間・速度
    /**
     * Altitude bounds in hundredths of a metre; computeRanges sets the raw extremes and
     * computeSteps widens them to whole grid steps with one extra step below.
     */
    int minAltitude = 0;
    int maxAltitude = 0;
    int startDistance = 0;
    int totalDistance = 0;
    /**
     * Speed bounds in metres per hour (point speed in metres per second times 3600), widened to
     * whole speedStep multiples by computeSteps.
     */
    int minSpeed = 0;
    int maxSpeed = 0;
    /**
     * Clock-time bounds in epoch seconds, used by graph types 2 and 3.
     */
    int startTime = 0;
    int endTime = 0;
    /**
     * Start of the elapsed-time axis; computeRanges resets it to 0.
     */
    int startDistanceMark = 0;

    /**
     * Largest elapsed time in seconds, taken from the second field of graphPoints; it ends the
     * elapsed-time axis for graph types 4 and 5.
     */
    int endDistance = 0;
    /**
     * Grid spacings chosen by computeSteps, each forced to at least 1 so the axis loops in
     * drawGraphArea always advance.
     */
    int altitudeStep = 0;
    int speedStep = 0;
    int distanceStep = 0;
    int timeStep = 0;
    int elapsedStep = 0;
    double unitRatio = 1;

    /**
     * Index into trackPoints, -1 for none. Playback moves it to the point just before
     * playPosition, and taps or drags set it when the data has times.
     */
    int selectedMarker = -1; //現在のマーカー位置
    /**
     * Touched point index used when the data has no times; taps, drags and playback set it to -1
     * otherwise.
     */
    int touchedIndex = 0;

    /**
     * computeSteps requires at least (int)(viewScale * 3) grid divisions, so a larger scale gives
     * finer steps; below about 0.34 the requirement drops to 0 and the largest candidate wins.
     */
    double viewScale = 1.0;
    /**
     * When 1, setTouchedMarker does not call onSelect.
     */
    int viewStatus = 0;
    /**
     * Statistics filled by computeStats: heights in metres, bearing and slopes in degrees, climb,
     * descent and surface distance in metres, speeds in metres per second, totalSpanMs in
     * milliseconds and totalDuration in seconds.
     */
    double minHeight = 0;
    double maxHeight = 0;
    double heightDiff = 0;
    double bearing = 0;
    double gradient = 0; //start to end
    double reverseGradient = 0; //end to start
    double totalClimb = 0;
    double totalDescent = 0;
    double stripDistance = 0;
    double averageSpeed = 0;
    double topSpeed = 0;
    double lowestSpeed = 0;
    long totalSpanMs = 0;
    long totalDuration = 0;

    private Timer idleTimer = null;

    /**
     * Plot area inside the axis paddings, recomputed by drawGraphArea; presses are tested against
     * it before the hold timer starts.
     */
    RectF plotRect = new RectF();
    /**
     * Pixels per axis unit, recomputed together with plotRect; 1 when the axis span is zero.
     */
    float xScale = 0;
    float yScale = 0;
    RectF fullRect = new RectF();

    RectF infoRect = new RectF();
    /**
     * Band above the plot, as tall as the top padding, in which the title or the point readout is
     * centred.
     */
    RectF titleRect = new RectF();
    /**
     * Scratch colour reused by the drawing methods to hold a resource colour before its RGB is
     * copied into the real paint colours.
     */
    int backColor = getResources().getColor(R.color.superDialogBack);

    /********** graph contents **********/
    int sourceId = -1;
    /**
     * Section records copied in by setupData; a change in the fifth field between neighbours marks
     * a section boundary.
     */
    ArrayList<FileNames.MixedRecord> indexList = new ArrayList<FileNames.MixedRecord>(); //描画するセクション情報
    /**
     * Copied in by setData; first is distance in metres, second elapsed seconds, third altitude in
     * hundredths of a metre, fourth and fifth feed the bearing and distance calculations, and
     * sixth is the track index that drawSelectedMarker matches.
     */
    ArrayList<FileNames.LongMixedRecord> graphPoints = new ArrayList<FileNames.LongMixedRecord>(); //描画する距離・標高情報のリスト
    /**
     * Read with the same index as graphPoints by the drawing, range and readout code, so it must
     * hold at least as many entries; flags bit 1 marks a segment start and bit 2 a segment end.
     */
    ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>(); //描画するルート（未処理の位置情報のリスト）

    ArrayList<FileNames.MixedRecord> cachedIndexList = new ArrayList<FileNames.MixedRecord>();

    boolean isRecordedTrack = true; //描画するトラックが記録ファイルならtrue、推定された計画ファイルならfalse
    boolean pendingRedraw = false;

    int sectionRatio = -1;

    /**
     * Drawn centred in titleRect whenever the point readout does not replace it.
     */
    String titleText = "";
    int leftPadding = 0;
    int rightPadding = 0;


    /**
     * Cleared in renderGraph and drawMarkerTooltip; drawInfoPanel skips the inline panel when the
     * panel overlaps this area.
     */
    private RectF touchArea = new RectF();
    /**
     * Tip of the last drawn pin; a press within 20 dp of it on both axes starts a drag.
     */
    private PointF markerPoint = new PointF();
    /**
     * Last pointer position during a drag; onTouchMove acts only when x has changed since.
     */
    private PointF dragStart = new PointF();
    private boolean markerDragging = false;

    /**
     * Set by a press inside the plot; onTouchUp selects a point only while it is still set, and
     * the hold timer clears it after 600 ms.
     */
    private boolean pressing = false;
    /**
     * Reset to false after each draw; while false, drawSelectedMarker shows the point readout
     * instead of the title.
     */
    private boolean infoShown = false;

    private float iconSize = 24;

    private Timer touchTimer = null;
    private TouchHoldTask touchTask = null;

    /**
     * Cached rendering of axes, track and panel; drawCachedBitmap blits it and onDraw draws the
     * pin on top of it each frame.
     */
    Bitmap graphBitmap = null;
    /**
     * Forces renderGraph on the next onDraw; cleared at the end of every draw.
     */
    boolean needsRedraw = true;
    /**
     * Set by setData so the next onDraw rebuilds the bitmap.
     */
    boolean dataChanged = false;
    /**
     * Size at the last draw; a change of more than 10 px in either direction triggers a rebuild.
     */
    private int lastWidth;
    private int lastHeight;

    private Animation fadeInAnim = null;
    private Animation fadeOutAnim = null;
    float density = 1.0f;

    private Timer playTimer = null;
    private PlayTimerTask playTask = null;
    /**
     * Playback clock in milliseconds of track time multiplied by timeScaleRatio; it is compared
     * with each point time scaled the same way.
     */
    long playPosition = 0;
    long maxGapMs = 120000L;

    /**
     * Advance per playback tick and the delay before each tick, both in milliseconds.
     */
    private long playStepMs = 100;
    /**
     * Scale applied to track times during playback; setSmartPlayTime receives positions divided by
     * it so the label shows track clock time.
     */
    double timeScaleRatio = 1.0;

    private MapTrackController mapController = null;
    PhotoPlayView photoView = null;

    /**
     * Time of the last photo resume; a photo arriving within 1000 ms of it is shown in continuous
     * mode.
     */
    private long lastTapTime = new Date().getTime();

    public ImageButton playButton = null;  //外から設定されるのでpublic
    public TextView playTimeLabel = null; //外から設定されるのでpublic
    public Button actionButton = null; //外から設定されるのでpublic

    /**
     * True between a successful startPlayback and resetPlayback; PlayTimerTask and getCurrentPlay
     * stop doing anything once it is false.
     */
    private boolean playing = false;
    /**
     * Set when a marker sets the play position; it decides whether the timer restarted after a
     * photo steps back one tick with 10 ms ticks or resumes at the normal step.
     */
    private boolean resumeFromMarker = false;

    private Bitmap playIcon = null;
    private Bitmap pauseIcon = null;

    /**
     * Blinks the pause button by fading alpha from 0 to 1; showPauseIcon configures it and
     * resetPlayButton cancels it.
     */
    private Animation blinkAnim = new AlphaAnimation(0.0f , 1.0f);

    /**
     * One playback tick. The Timer thread only checks the playing flag and posts the real work to
     * the main thread.
     */
    class PlayTimerTask extends TimerTask {
        public void run() {

            if (!isPlaybackActive()) {
                return;
            }

            // 画面更新を実行する部分

            // ここでは UI スレッド権限を持っていないため直接 Viewを操作することはできない
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    touchedIndex = -1;
                    // The timer may be cancelled between posting and running, for example by
                    // resetPlayback, so a null timer ends the chain of ticks here.
                    if (playTimer == null) {
                        //既にキャンセル済み
                        return;
                    }
                    // Cancelling first matters because getCurrentPlay schedules a fresh Timer for
                    // the next tick; otherwise the old repeating timer would keep firing alongside
                    // the new one.
                    cancelPlayTimer();
                    getCurrentPlay();
                }
            });
        }
    }

    /**
     * Fires after a 600 ms press with no release; it ends the press so the release selects
     * nothing, and asks the listener to clear when the data has times.
     */
    class TouchHoldTask extends TimerTask {
        public void run() {

            // 画面更新を実行する部分
            // ここでは UI スレッド権限を持っていないため直接 Viewを操作することはできない
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    // Stops the repeating schedule so the hold action runs once.
                    if (touchTimer != null) {
                        touchTimer.cancel();
                        touchTimer = null;
                    }
                    if (pressing) {
                        pressing = false;

                        if (hasTimes) {
                            playListener.onClear();
                        }
                    }
                }
            });

        }
    }

    /**
     * Not used: it starts the timer without scaling the track's time to the playback window, so
     * startPlayback posts the top-level PlaybackPostTask, whose PlaybackUpdateTask does that.
     */
    private class PlaybackPostTask implements Runnable {
        PlaybackPostTask(SmartGraphView owner, SettingsStore settings, long playTotalSpan) {
        }
        @Override
        public void run() {
            // 選択中のマーカー位置から再生タイマーを開始する
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updatePlayPosition();
                    setSmartPlayTime((long) (playPosition / timeScaleRatio));
                    playTimer = new Timer();
                    playTask = new PlayTimerTask();
                    playTimer.schedule(playTask, playStepMs, playStepMs);
                }
            });
        }
    }

    /**
     * Inflation constructor; initialize starts the background thread and then sets up icons,
     * animations, ranges and the touch listener.
     */
    public SmartGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);

    }

    /**
     * Linear projection into fullRect: latitude maps between north (top) and south (bottom),
     * longitude between west (left) and east (right). With west 0, east 10 and a 1000 px wide rect,
     * longitude 2.5 lands at x = 250 + left.
     */
    PointF toPixel(double latitude, double longitude, RectF fullRect, double north, double west, double south, double east) {
        double xd, yd;
        xd = (longitude - west) / (east - west) * fullRect.width() + fullRect.left; //表示座標に拡大
        yd = (north - latitude) / (north - south) * fullRect.height() + fullRect.top; //表示座標に拡大
        return new PointF((float) xd, (float) yd);
    }

    /**
     * Straight-line pixel distance between two points.
     */
    float distance(PointF point1, PointF point2) {
        float dx = point2.x - point1.x;
        float dy = point2.y - point1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance from a point to the nearest point on a segment, with t the projection parameter
     * clamped to 0..1. Example: start (0,0), end (10,0) and point (15,3) give t 1.5, clamped to 1,
     * so the distance is measured to (10,0), about 5.83. For a zero-length segment the denominator
     * is 0, t is NaN and so is the result, which fails any <= comparison.
     */
    float distanceToSegment(PointF point, PointF start, PointF end) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float t = ((point.x - start.x) * dx + (point.y - start.y) * dy) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        PointF projection = new PointF(start.x + t * dx, start.y + t * dy);
        return distance(point, projection);
    }

    /**
     * Copies the cached graph bitmap onto the view canvas at the origin; nothing is drawn before
     * the first renderGraph.
     */
    void drawCachedBitmap(Canvas canvas) {

        Paint paint = new Paint();


        if (graphBitmap != null) {
            canvas.drawBitmap(graphBitmap, 0, 0, paint);
        }
    }

    /**
     * Draws the profile into the bitmap canvas: computes paddings and plotRect, derives xScale and
     * yScale from the current ranges, then layers section lines, swipe shading, x and y grids with
     * labels, the track line and point icons, rebuilding pixelIndexMap on the way. Returns the
     * plot rectangle extended down to the bottom of the x labels, which drawInfoPanel uses for
     * placement.
     */
    RectF drawGraphArea(Canvas canvas) {
        Paint paint = new Paint();
        int swipeEdgeColor = Color.argb(178, 74, 115, 254);
        int swipeColor = Color.argb(51, 74, 115, 254);
        // backColor is read twice: first the dialog background, whose RGB with alpha 0 fills the
        // bitmap, then the graph text colour, which gives both the faint grid colour and the label
        // colour.
        backColor = getResources().getColor(R.color.superDialogBack);
        int transparentBackColor = Color.argb(0, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        int stopColor = Color.argb(0, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        backColor = getResources().getColor(R.color.superTextGraph);
        int graphGridColor = Color.argb(32, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        int textColor = Color.argb(0xff, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        int textColor2 = Color.argb(0xff, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        int sectionColor = Color.argb(0xff, 255, 107, 96);
        int startColor2 = Color.argb(0x7f, 255, 10, 10);
        int stopColor2 = Color.argb(0xff, 255, 0, 0);
        int edgeColor2 = Color.argb(0xff, 255, 128, 128);
        float textSize = density * 12f;

        Typeface typeFace = Typeface.DEFAULT;

        SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());

        // fullRect is rebuilt for the current view size on every rendering.
        fullRect = FileNames.makeRectF(0, 0, this.getWidth(), this.getHeight());

        // Paddings are sized from the bounds of a wide sample label so axis labels fit: left 1.5
        // times its width, right a third of it, top twice its height, bottom 2.5 times its height
        // plus the top padding.
        FileNames.Bounds sampleBounds = FileNames.measureTextWithFont(paint, "8888m", typeFace, textSize);
        int leftPadding = sampleBounds.width * 3 / 2;
        int rightPadding = sampleBounds.width / 3;
        int topPadding = sampleBounds.height * 2;

        int bottomPadding = (int) (sampleBounds.height * 2.5) + topPadding;


        //Drawing position rectangle for area.
        plotRect = FileNames.makeRectF(0 + leftPadding, 0 + topPadding, this.getWidth() - (leftPadding + rightPadding), this.getHeight() - bottomPadding);

        // The title band spans the full view width above plotRect.
        titleRect = FileNames.makeRectF(0, 0, this.getWidth(), topPadding);

        FileNames.makeRectF(0 + leftPadding, 0 + topPadding, this.getWidth() - (leftPadding + rightPadding), this.getHeight() - bottomPadding);


        // Horizontal scale per graph family. Example for distance: a 600 px plot and totalDistance
        // 3000 m give 0.2 px per metre. A zero span uses 1 so nothing divides by zero.
        switch (graphType) {
            case 0:
            case 1:
                if (totalDistance == 0) {
                    xScale = 1;
                } else {
                    xScale = plotRect.width() / (float) totalDistance;
                }
                break;
            case 2:
            case 3:
                if (endTime == startTime) {
                    xScale = 1;
                } else {
                    xScale = plotRect.width() / (float) (endTime - startTime);
                }
                break;
            case 4:
            case 5:
                if (endDistance == startDistanceMark) {
                    xScale = 1;
                } else {
                    xScale = plotRect.width() / (float) (endDistance - startDistanceMark);
                }
                break;
        }

        // Vertical scale in pixels per hundredth of a metre for altitude, or per metre-per-hour
        // for speed. Example: 300 px over an altitude range of 15000 (150 m) gives 0.02 px per
        // unit.
        switch (graphType) {
            case 0:
            case 2:
            case 4:
                if (maxAltitude == minAltitude) {
                    yScale = 1;
                } else {
                    yScale = plotRect.height() / (float) (maxAltitude - minAltitude);
                }
                break;
            case 1:
            case 3:
            case 5:
                if (maxSpeed == minSpeed) {
                    yScale = 1;
                } else {
                    yScale = plotRect.height() / (float) (maxSpeed - minSpeed);
                }
                break;
        }

        //Fill background
        paint.setStrokeWidth(0);
        // Paints the background colour with alpha 0, so the new bitmap stays transparent.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(transparentBackColor);
        canvas.drawRect(fullRect, paint);

        // The map is refilled only by the track-line pass below, which needs times; without them
        // touches find no index.
        pixelIndexMap.clear();

        /* ***** draw section boundary lines ***** */
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        Path posPath = new Path();

        // Section boundaries appear only on the distance-altitude graph, at the distance of every
        // index entry whose fifth field differs from the one before.
        if (!hideGrid && graphType == 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5f * density);
            if (indexList.size() > 1) {
                for (int i = 1; i < indexList.size(); i++) {
                    if (indexList.get(i).fifth != indexList.get(i - 1).fifth) {
                        float pos = (float) (indexList.get(i).first * xScale) + plotRect.left;
                        int width = indexList.get(i).second;
                        posPath.moveTo(pos, plotRect.top);
                        posPath.lineTo(pos, plotRect.top + plotRect.height());
                    }
                }
            }
            paint.setColor(sectionColor);
            canvas.drawPath(posPath, paint);
            posPath.reset();
        }
        /********************************/

        //draw swipe area.
        if (hasTimes) {
            // Shades runs between segment start and end flags. swipeCount counts starts, and a
            // span is shaded at an end flag or at the last point only while the count is odd.
            // Example: a start flag on point 3 and an end flag on point 7 shade the area between
            // their x positions.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            float x1 = plotRect.left;
            if (graphPoints.size() > 0) {
                int swipeCount = 0;
                for (int i = 0; i < graphPoints.size(); i++) {

                    // trackPoints is read with the graphPoints index here, so it must be at least
                    // as long.
                    boolean swipeStart = ((trackPoints.get(i).flags & 1) == 1);
                    boolean swipeEnd = ((trackPoints.get(i).flags & 2) == 2);
                    float x2 = 0;
                    if (swipeStart || swipeEnd || i == graphPoints.size() - 1) {
                        switch (graphType) {
                            case 0:
                            case 1:
                                x2 = (float) (graphPoints.get(i).first * xScale) + plotRect.left;
                                break;
                            case 2:
                            case 3:
                                int t = 0;
                                // Times whose seconds fall outside the int range are treated as 0.
                                if (trackPoints.get(i).time / 1000 >= 0) {
                                    if (trackPoints.get(i).time / 1000 <= Integer.MAX_VALUE) {
                                        t = (int) (trackPoints.get(i).time / 1000);
                                    }
                                }
                                x2 = (float) (t - startTime) * xScale + plotRect.left;
                                break;
                            case 4:
                            case 5:
                                x2 = (float) graphPoints.get(i).second * xScale + plotRect.left;
                        }
                        if (swipeStart) {
                            x1 = x2;
                            swipeCount ++;
                        }

                        if (swipeEnd || i == graphPoints.size() - 1) {
                            if (swipeCount % 2 == 1) {
                                paint.setColor(swipeColor);
                                canvas.drawRect(FileNames.makeRectF(x1, plotRect.top, x2 - x1, plotRect.height()), paint);
                            }
                        }
                    }

                }
            }
        }
        /********************************/

        //Draw x-axis Grid line
        RectF lastRect = new RectF(-2000, 0, -1999, 1);
        paint.setStyle(Paint.Style.STROKE);
        float[] dash = new float[2];
        dash[0] = 4 * density;
        dash[1] = 2 * density;
        // Dashed effect for grid lines; it stays on the paint through both grid passes and is
        // cleared by paint.reset before the track line.
        DashPathEffect dashEffect = new DashPathEffect(dash, 0);
        paint.setPathEffect(dashEffect);
        Path path = new Path();
        paint.setTypeface(typeFace);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        float y2 = 0;
        switch (graphType) {
            case 0:
            case 1:
                // Vertical lines at each distanceStep from 0 to totalDistance, skipping 0. In
                // metric the step is metres; otherwise distanceStep is in display units and is
                // converted back to metres for the loop. Example in metric: totalDistance 3500
                // with step 1000 draws lines at 1000, 2000 and 3000, labelled 1km, 2km and 3km.
                for (int x = 0; x <= totalDistance; x += unitConverter.distanceSystem == 0 ? distanceStep : (int) (unitConverter.distanceFromDisplay(distanceStep, 0) * 1000)) {
                    String strValue;
                    if (x > 0) {
                        float xD1 = plotRect.left + x * xScale;
                        path.moveTo(xD1, plotRect.top);
                        path.lineTo(xD1, plotRect.top + plotRect.height());
                        if (unitConverter.distanceSystem == 0) {
                            // Labels are whole metres while the step is below 1000, else whole
                            // kilometres.
                            strValue = (distanceStep < 1000) ? String.format(Locale.US, "%d", x) + "m" : String.format(Locale.US, "%d", x / 1000) + "km";
                        } else {
                            strValue = String.format(Locale.US, "%d", unitConverter.convertDistanceInt(x / 1000, 0)) + unitConverter.distanceUnit("km");
                        }
                        FileNames.Bounds textBounds = FileNames.measureText(paint, strValue, textSize);
                        PointF textPoint = new PointF(x * xScale + plotRect.left - textBounds.width / 2f, plotRect.top + plotRect.height() + 3);
                        // A label is drawn only if it starts at or right of the previous drawn
                        // label's right edge, so crowded labels are skipped; lastRect starts far
                        // to the left, so the first label always passes.
                        if (textPoint.x >= lastRect.right) {
                            canvas.drawText(strValue, textPoint.x, textPoint.y + textBounds.height, paint);
                            lastRect = new RectF(textPoint.x, textPoint.y, textPoint.x + textBounds.width, textPoint.y + textBounds.height);
                        }
                        // y2 records how far below the plot top the labels reach, for the returned
                        // rectangle.
                        y2 = plotRect.height() + textBounds.height;
                    }
                }
                break;
            case 2:
            case 3:
                // Starts at startTime rounded down to a step multiple and skips lines at or before
                // startTime. Example: startTime 3725 with timeStep 600 starts at 3600, so the
                // first line is at 4200 s, 475 s into the plot.
                for (int x = (startTime / timeStep * timeStep); x <= (endTime); x += timeStep) {
                    String strValue;
                    if (x > startTime) {
                        float xD1 = plotRect.left + (x - startTime) * xScale;
                        path.moveTo(xD1, plotRect.top);
                        path.lineTo(xD1, plotRect.top + plotRect.height());
                        // Epoch seconds are formatted as clock time in the device's time zone.
                        strValue = sdf.format(new Date(x * 1000L));
                        FileNames.Bounds textBounds = FileNames.measureText(paint, strValue, textSize);
                        PointF textPoint = new PointF((x - startTime) * xScale + plotRect.left - textBounds.width / 2f, plotRect.top + plotRect.height() + 3);
                        if (textPoint.x >= lastRect.right) {
                            canvas.drawText(strValue, textPoint.x, textPoint.y + textBounds.height, paint);
                            lastRect = new RectF(textPoint.x, textPoint.y, textPoint.x + textBounds.width, textPoint.y + textBounds.height);
                        }
                        y2 = plotRect.height() + textBounds.height;
                    }
                }
                break;
            case 4:
            case 5:
                // Elapsed-time lines every elapsedStep seconds from the start of the axis;
                // formatElapsed receives milliseconds.
                for (int x = 0; x <= (endDistance - startDistanceMark); x += elapsedStep) {
                    String strValue;
                    if (x > 0) {
                        float xD1 = plotRect.left + x * xScale;
                        path.moveTo(xD1, plotRect.top);
                        path.lineTo(xD1, plotRect.top + plotRect.height());
                        strValue = FileNames.formatElapsed(x * 1000);
                        FileNames.Bounds textBounds = FileNames.measureText(paint, strValue, textSize);
                        PointF textPoint = new PointF(x * xScale + plotRect.left - textBounds.width / 2f, plotRect.top + plotRect.height() + 3);
                        if (textPoint.x >= lastRect.right) {
                            canvas.drawText(strValue, textPoint.x, textPoint.y + textBounds.height, paint);
                            lastRect = new RectF(textPoint.x, textPoint.y, textPoint.x + textBounds.width, textPoint.y + textBounds.height);
                        }
                        y2 = plotRect.height() + textBounds.height;
                    }
                }
                break;
        }
        paint.setStrokeWidth(1 * density);
        paint.setColor(graphGridColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        path.reset();

        paint.setTypeface(typeFace);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        switch (graphType) {
            case 0:
            case 2:
            case 4:
                // Horizontal lines from minAltitude upward; values are hundredths of a metre, so y
                // / 100 is metres. The bottom value is labelled but gets no line, since it lies on
                // the plot edge.
                for (int y = minAltitude; y <= maxAltitude; y += altitudeStep) {
                    int yD = (int) ((y - minAltitude) * yScale);
                    if (y > minAltitude && yD >= 0) {
                        float xD1 = plotRect.left;
                        float yD1 = plotRect.top + plotRect.height();
                        path.moveTo(xD1, yD1 - yD);
                        float xD2 = plotRect.left + plotRect.width();
                        float yD2 = plotRect.top + plotRect.height();
                        path.lineTo(xD2, yD2 - yD);
                    }
                    String strValue;
                    if (unitConverter.altitudeSystem != 0) {
                        strValue = String.format(Locale.US, "%d", unitConverter.roundAltitude(unitConverter.convertAltitudeInt(y / 100, 1))) + unitConverter.altitudeUnit("m");
                    } else {
                        strValue = String.format(Locale.US, "%d", y / 100) + "m";
                    }
                    // A step below 100 means sub-metre spacing, so the label switches to two
                    // decimals, taking the fraction from the absolute value so a negative altitude
                    // keeps a positive fraction.
                    if (altitudeStep < 100) {
                        strValue = String.format(Locale.US, "%d.%02d", unitConverter.convertAltitudeInt(y, 1) / 100, unitConverter.convertAltitudeInt(Math.abs(y), 1) % 100)
                                + unitConverter.altitudeUnit("m");
                    }
                    FileNames.Bounds textBounds = FileNames.measureText(paint, strValue, textSize);
                    PointF textPoint = new PointF(plotRect.left - textBounds.width - 2, plotRect.top + plotRect.height() - textBounds.height / 2f - yD);
                    canvas.drawText(strValue, textPoint.x, textPoint.y + textBounds.height, paint);
                }
                break;
            case 1:
            case 3:
            case 5:
                // Speed lines in metres per hour; dividing by 1000 gives km/h before unit
                // conversion. Labels get two decimals when the whole speed range converts to less
                // than 1 display unit.
                for (int y = minSpeed; y <= maxSpeed; y += speedStep) {
                    int yD = (int) ((y - minSpeed) * yScale);
                    if (y > minSpeed && yD >= 0) {
                        float xD1 = plotRect.left;
                        float yD1 = plotRect.top + plotRect.height();
                        path.moveTo(xD1, yD1 - yD);
                        float xD2 = plotRect.left + plotRect.width();
                        float yD2 = plotRect.top + plotRect.height();
                        path.lineTo(xD2, yD2 - yD);
                    }
                    double ms = y;
                    String strValue = String.format(Locale.US, "%.0f", unitConverter.convertDistance(ms / 1000, 0)) + unitConverter.distanceUnit("km/h");
                    if (unitConverter.convertDistance((maxSpeed - minSpeed) / 1000.0, 0) < 1) {
                        strValue = String.format(Locale.US, "%.2f", unitConverter.convertDistance(ms / 1000, 0)) + unitConverter.distanceUnit("km/h");
                    }
                    FileNames.Bounds textBounds = FileNames.measureText(paint, strValue, textSize);
                    PointF textPoint = new PointF(plotRect.left - textBounds.width - 2, plotRect.top + plotRect.height() - textBounds.height / 2f - yD);
                    canvas.drawText(strValue, textPoint.x, textPoint.y + textBounds.height, paint);
                }
                break;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * density);
        paint.setColor(graphGridColor);
        canvas.drawPath(path, paint);
        path.reset();

        // Resets every paint setting, the dash effect included, before the track line is drawn.
        paint.reset();

        //Draw track line.
        if (hasTimes) {
            paint.setStrokeWidth(1 * density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(stopColor2);

            // fxPrev holds the last plotted x doubled, in half pixels, or -1 when no point has
            // been plotted in the current segment.
            int fxPrev = -1;

            if (graphPoints.size() > 0) {
                paint.setStrokeWidth(2 * density);

                int swipeCount = 0;
                // True at the start of each segment, so the first point moves the path instead of
                // joining it to the previous segment.
                boolean isStart = true;
                for (int index = 0; index < graphPoints.size(); index++) {
                    float fx;
                    // タッチ位置からインデックスを引けるよう、前回位置との中間からの画素にもインデックスを割り当てる
                    switch (graphType) {
                        case 0:
                        case 1:
                            fx = (float) graphPoints.get(index).first * xScale + plotRect.left;

                            // fxPrev / 2 recovers the previous whole pixel. Example: previous
                            // pixel 100 and current 110 give half 5, so pixels 105 to 115 get this
                            // index, clamped to the plot; the next point overwrites from its own
                            // midpoint onward.
                            if (fxPrev != -1) {
                                int current = (int) fx;
                                int previous = fxPrev / 2;
                                int half = (current - previous) / 2;
                                int from = previous + half;
                                int to = half + current;
                                if (from < (int) plotRect.left) {
                                    from = (int) plotRect.left;
                                }
                                if (to > (int) (plotRect.left + plotRect.width())) {
                                    to = (int) (plotRect.left + plotRect.width());
                                }
                                if (from < to) {
                                    for (int i = from; i <= to; i++) {
                                        pixelIndexMap.put(i, index);
                                    }
                                }
                            }
                            // The point's own pixel is mapped even when it is the first of a
                            // segment.
                            pixelIndexMap.put((int) fx, index);

                            break;
                        case 2:
                        case 3:
                            int t = 0;
                            if (trackPoints.get(index).time / 1000 >= 0) {
                                if (trackPoints.get(index).time / 1000 <= Integer.MAX_VALUE) {
                                    t = (int) (trackPoints.get(index).time / 1000);
                                }
                            }
                            // Clock-time x, using epoch seconds clamped as in the shading pass.
                            fx = (t - startTime) * xScale + plotRect.left;

                            if (fxPrev != -1) {
                                int current = (int) fx;
                                int previous = fxPrev / 2;
                                int half = (current - previous) / 2;
                                int from = previous + half;
                                int to = half + current;
                                if (from < (int) plotRect.left) {
                                    from = (int) plotRect.left;
                                }
                                if (to > (int) (plotRect.left + plotRect.width())) {
                                    to = (int) (plotRect.left + plotRect.width());
                                }
                                if (from < to) {
                                    for (int i = from; i <= to; i++) {
                                        pixelIndexMap.put(i, index);
                                    }
                                }
                            }
                            pixelIndexMap.put((int) fx, index);

                            break;
                        case 4:
                        case 5:
                            // Elapsed-time x from the second field, in seconds.
                            fx = graphPoints.get(index).second * xScale + plotRect.left;

                            if (fxPrev != -1) {
                                int current = (int) fx;
                                int previous = fxPrev / 2;
                                int half = (current - previous) / 2;
                                int from = previous + half;
                                int to = half + current;
                                if (from < (int) plotRect.left) {
                                    from = (int) plotRect.left;
                                }
                                if (to > (int) (plotRect.left + plotRect.width())) {
                                    to = (int) (plotRect.left + plotRect.width());
                                }
                                if (from < to) {
                                    for (int i = from; i <= to; i++) {
                                        pixelIndexMap.put(i, index);
                                    }
                                }
                            }
                            pixelIndexMap.put((int) fx, index);

                            break;
                        default:
                            fx = 0;
                            break;
                    }

                    // Points that land in the same half pixel as the previously plotted point are
                    // not added, so a dense track adds at most one vertex per half pixel.
                    int fxWhole = (int) (fx * 2.0);
                    if (fxPrev != fxWhole) {
                        float fy;
                        switch (graphType) {
                            case 0:
                            case 2:
                            case 4:
                                int altitude = graphPoints.get(index).third;
                                // A missing altitude is drawn at the bottom of the range rather
                                // than far below the plot.
                                if (altitude <= -999900) {
                                    altitude = minAltitude;
                                }
                                fy = plotRect.top + plotRect.height() - (altitude - minAltitude) * yScale;
                                break;
                            case 1:
                            case 3:
                            case 5:
                                // Speed in metres per second times 3600 matches the
                                // metres-per-hour units of minSpeed and yScale.
                                double speed = trackPoints.get(index).speed * 3600;
                                fy = plotRect.top + plotRect.height() - (float) (speed - minSpeed) * yScale;
                                break;
                            default:
                                fy = 0;
                                break;
                        }

                        if (isStart) {
                            path.moveTo(fx, fy);
                            isStart = false;
                        } else {
                            path.lineTo(fx, fy);
                        }
                        fxPrev = fxWhole;
                    }

                    // An end flag closes the current path: it is drawn and reset, and the next
                    // point starts a new segment. The colour alternates with each closed segment,
                    // solid red first and light red next.
                    if ((trackPoints.get(index).flags & 2) == 2) {
                        if (swipeCount % 2 == 0) {
                            paint.setColor(stopColor2);
                        } else {
                            paint.setColor(edgeColor2);
                        }
                        canvas.drawPath(path, paint);
                        path.reset();
                        swipeCount++;
                        isStart = true;
                        fxPrev = -1;
                    }
                }

                // Draws whatever remains after the last end flag, in the colour for the current
                // segment count.
                if (swipeCount % 2 == 0) {
                    paint.setColor(stopColor2);
                } else {
                    paint.setColor(edgeColor2);
                }
                canvas.drawPath(path, paint);
                path.reset();

            }

            // Icons are drawn for points whose icon is not -1. fxPrev carries over from the line
            // pass, and a point in the same half pixel as the previously drawn icon is skipped.
            if (trackPoints.size() > 0) {

                paint.setStrokeWidth(0.5f * density);
                for (int index = 0; index < trackPoints.size(); index++) {
                    if (trackPoints.get(index).icon == -1) {
                        continue;
                    }
                    float fx;
                    switch (graphType) {
                        case 0:
                        case 1:
                            fx = (float) graphPoints.get(index).first * xScale + plotRect.left;
                            break;
                        case 2:
                        case 3:
                            int t = 0;
                            if (trackPoints.get(index).time / 1000 >= 0) {
                                if (trackPoints.get(index).time / 1000 <= Integer.MAX_VALUE) {
                                    t = (int) (trackPoints.get(index).time / 1000);
                                }
                            }
                            fx = (t - startTime) * xScale + plotRect.left;
                            break;
                        case 4:
                        case 5:
                            fx = graphPoints.get(index).second * xScale + plotRect.left;
                            break;
                        default:
                            fx = 0;
                            break;
                    }

                    //ロケーションアイコン
                    int fxWhole = (int) (fx * 2);
                    if (fxPrev != fxWhole) {
                        float fy;
                        switch (graphType) {
                            case 0:
                            case 2:
                            case 4:
                                int altitude = graphPoints.get(index).third;
                                if (altitude <= -999900) {
                                    altitude = minAltitude;
                                }
                                fy = plotRect.top + plotRect.height() - (altitude - minAltitude) * yScale;
                                break;
                            case 1:
                            case 3:
                            case 5:
                                double speed = trackPoints.get(index).speed * 3600;
                                fy = plotRect.top + plotRect.height() - ((float) speed - minSpeed) * yScale;
                                break;
                            default:
                                fy = 0;
                                break;
                        }

                        // Icons are scaled to 24 dp and drawn at 70% of that; the anchor's lat and
                        // lon act as x and y fractions of the drawn size, so an anchor of (0.5, 1)
                        // would put the icon's bottom centre on the point.
                        Bitmap icon = scaleBitmap(app.iconProvider.getIconBitmap(trackPoints.get(index).icon), 24);
                        FileNames.LatLon offset = app.iconProvider.getIconAnchor(trackPoints.get(index).icon);
                        if (icon != null) {
                            SizeF maxSize = new SizeF(icon.getWidth() * 0.7f, icon.getHeight() * 0.7f);
                            canvas.drawBitmap(icon, FileNames.makeRect(0, 0, icon.getWidth(), icon.getHeight()),
                                    FileNames.makeRectF(fx - (float) offset.lat * maxSize.getWidth(), fy - (float) offset.lon * maxSize.getHeight(), maxSize.getWidth(), maxSize.getHeight()), paint);
                        }
                        fxPrev = fxWhole;
                    }
                }
            }
        }

        // The returned rectangle spans the plot width, from the plot top down to the bottom of the
        // x labels; y2 stays 0 when no label was made.
        return FileNames.makeRectF(plotRect.left, plotRect.top, plotRect.width(), y2);
    }

    /**
     * Builds parallel lists of labels, values and emphasis flags from fresh statistics, shrinks
     * the font if two label-value column pairs would not fit, then draws two columns over a
     * translucent background, or over the whole view in full-screen mode.
     */
    void drawInfoPanel(Canvas canvas, RectF plotRect) {
        Paint paint = new Paint();
        backColor = getResources().getColor(R.color.superDialogBack);
        int backColor2 = Color.argb(204, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        int startColor2 = Color.argb(0xff, 255, 0, 0);
        backColor = getResources().getColor(R.color.superTextGraph);
        int textColor = Color.argb(0xff, Color.red(backColor), Color.green(backColor), Color.blue(backColor));
        float fontSize = density * 12f;

        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss", Locale.US);
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (fullScreen) {
            fontSize = 15f * density;
        }
        // Statistics are recomputed from the current points on every panel draw.
        computeStats();
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<Boolean> emphasis = new ArrayList<>();
        labels.add("距離");
        // Under 1000 m the distance is whole metres, otherwise kilometres with two decimals.
        if ((totalDistance - startDistance) < 1000) {
            values.add(String.format(Locale.US, "%d", unitConverter.convertDistanceInt((totalDistance - startDistance), 1)) + unitConverter.distanceUnit("m"));
        } else {
            values.add(String.format(Locale.US, "%.2f", unitConverter.convertDistance((totalDistance - startDistance) / 1000.0, 0)) + unitConverter.distanceUnit("km"));
        }
        emphasis.add(false);
        labels.add("沿面距離");
        if (stripDistance < 1000) {
            values.add(String.format(Locale.US, "%.0f", unitConverter.convertDistance(stripDistance, 1)) + unitConverter.distanceUnit("m"));
        } else {
            values.add(String.format(Locale.US, "%.2f", unitConverter.convertDistance(stripDistance / 1000, 0)) + unitConverter.distanceUnit("km"));
        }
        emphasis.add(false);
        labels.add("標高差");
        // heightDiff is still in hundredths of a metre, hence the / 100; the highest and lowest
        // heights are already metres.
        values.add(String.format(Locale.US, "%.2f", unitConverter.convertAltitude(heightDiff / 100, 1)) + unitConverter.altitudeUnit("m"));
        emphasis.add(true);
        labels.add("最大標高差");
        values.add(String.format(Locale.US, "%.2f", unitConverter.convertAltitude(maxHeight - minHeight, 1)) + unitConverter.altitudeUnit("m"));
        emphasis.add(true);
        labels.add("最高標高");
        values.add(String.format(Locale.US, "%.2f", unitConverter.convertAltitude(maxHeight, 1)) + unitConverter.altitudeUnit("m"));
        emphasis.add(true);
        labels.add("最低標高");
        values.add(String.format(Locale.US, "%.2f", unitConverter.convertAltitude(minHeight, 1)) + unitConverter.altitudeUnit("m"));
        emphasis.add(true);
        labels.add("方位");
        values.add( String.format(Locale.US, "%.2f", bearing) + "°");
        emphasis.add(true);
        labels.add("ふ角");
        values.add(String.format(Locale.US, "%.2f", (gradient)) + "°");
        emphasis.add(true);
        labels.add("累積標高＋");
        values.add(String.format(Locale.US, "%.0f", unitConverter.convertAltitude(totalClimb, 1)) + unitConverter.altitudeUnit("m"));
        emphasis.add(false);
        labels.add("累積標高\u30fc");
        values.add(String.format(Locale.US, "%.0f", unitConverter.convertAltitude(totalDescent, 1)) + unitConverter.altitudeUnit("m"));
        emphasis.add(false);

        if (hasTimes) {
            // Recorded tracks add measured time, average and top speed and pace; planned tracks
            // add only the estimated time.
            labels.add((isRecordedTrack) ? "所要時間" : "推定時間");

            values.add(FileNames.formatDuration(totalDuration * 1000L));
            emphasis.add(false);
            if (isRecordedTrack) {

                labels.add("平均速度");
                values.add(String.format(Locale.US, "%.1f", unitConverter.convertDistance((averageSpeed * 3600) / 1000, 0)) + unitConverter.distanceUnit("km/h"));
                emphasis.add(false);

                labels.add("最高速度");
                values.add(String.format(Locale.US, "%.1f", unitConverter.convertDistance((topSpeed * 3600) / 1000, 0)) + unitConverter.distanceUnit("km/h"));
                emphasis.add(false);

                if (averageSpeed != 0) {
                    labels.add("平均ペース");
                    emphasis.add(false);

                    // Pace in minutes per display distance unit from metres per second. Example in
                    // metric: 2 m/s gives 0.002 km/s, 500 s per km, 8.33 minutes, shown as
                    // 8.3'/km. From 10 minutes whole minutes are shown; under 1 minute, seconds;
                    // an infinite pace leaves the value empty.
                    double pace = (1 / unitConverter.convertDistance(averageSpeed / 1000, 0)) / 60;

                    String timeString = "";
                    if (pace < Integer.MAX_VALUE) {
                        if (pace >= 10) {
                            timeString = String.format(Locale.US, "%d", (int) (pace)) + "'/" + unitConverter.distanceUnit("km");
                        } else if (pace >= 1) {
                            timeString = String.format(Locale.US, "%.1f", pace) + "'/" + unitConverter.distanceUnit("km");
                        } else {
                            timeString = String.format(Locale.US, "%d", (int) (pace * 60)) + "\"" + "/" + unitConverter.distanceUnit("km");
                        }
                    }
                    values.add(timeString);
                }
            }
        }

        int maxLabelWidth = 0;
        int maxValueWidth = 0;
        int maxTextHeight = 0;
        int maxValueHeight = 0;
        for (int i = 0; i < labels.size(); i++) {
            FileNames.Bounds textSize = FileNames.measureText(paint, labels.get(i), fontSize);

            if (maxLabelWidth < textSize.width) {
                maxLabelWidth = textSize.width;
            }
            if (maxTextHeight < textSize.height) {
                maxTextHeight = textSize.height;
            }
            textSize = FileNames.measureText(paint, values.get(i), fontSize);
            if (maxValueWidth < textSize.width) {
                maxValueWidth = textSize.width;
            }
            if (maxValueHeight < textSize.height) {
                maxValueHeight = textSize.height;
            }
        }

        // If two label columns and two value columns exceed the plot width, the font is divided by
        // the overflow ratio. Example: width 400 with widest label 80 and widest value 150 needs
        // 460 plus a margin of 10, a ratio of 1.175, so a 12 dp font becomes about 10.2 dp.
        if (plotRect.width() < maxLabelWidth * 2 + maxValueWidth * 2) {
            int margin = 10;
            float ratio = (maxLabelWidth * 2 + maxValueWidth * 2 + margin) / plotRect.width();
            fontSize /= ratio;
        }

        /**** clear background ****/
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Rows needed for two columns, rounded up: 13 entries give 7 rows.
        int count = (labels.size() / 2) + ((labels.size() % 2 == 1) ? 1 : 0);
        // 描画領域 bmpFloat を生成
        RectF bmpFloat = FileNames.makeRectF(plotRect.left + 2, plotRect.top + 2, plotRect.width() - 4, (maxTextHeight + 1) * (float) count);
        if (fullScreen) {
            bmpFloat = FileNames.makeRectF(0, 0, this.getWidth(), this.getHeight());
        }
        Path posPath = new Path();


        if (fullScreen) {
            paint.setColor(backColor2);
            canvas.drawRect(FileNames.makeRectF(0, 0, this.getWidth(), this.getHeight()), paint);
        } else {
            // The inline panel is skipped when it overlaps touchArea.
            if (!infoPanelOff) {
                if (bmpFloat.intersect(touchArea)) {
                    return;
                }
            }
        }

        posPath.reset();
        paint.setColor(backColor2);
        canvas.drawRect(bmpFloat, paint);

        int valueIndex = 0;
        int shift = 5;
        // Fills the left column top to bottom, then the right; the left column is inset 5 px. Each
        // value sits a quarter of the plot width right of its label, and the loop stops once every
        // label has been drawn.
        for (int x = 0; x < 2; x++) {
            for (int i = 0; i < count; i++) {
                float leftX = plotRect.left + (plotRect.width() / 2 * x) + shift;
                float leftY = plotRect.top + (maxTextHeight * (i + 1)) + 1;
                paint.setColor(textColor);
                canvas.drawText(labels.get(valueIndex), leftX, leftY, paint);
                leftX = leftX + plotRect.width() / 4;
                if (hasTimes) {
                    canvas.drawText(values.get(valueIndex), leftX, leftY, paint);
                } else {
                    // Emphasised values turn red only for data without times and only when
                    // highlightAlerts is set.
                    if (highlightAlerts && emphasis.get(valueIndex)) {
                        paint.setColor(startColor2);
                        canvas.drawText(values.get(valueIndex), leftX, leftY, paint);
                    } else {
                        paint.setColor(textColor);
                        canvas.drawText(values.get(valueIndex), leftX, leftY, paint);
                    }

                }
                valueIndex++;
                if (valueIndex >= labels.size()) {
                    break;
                }
            }
            shift = 0;
        }
    }

    /**
     * Draws the pin for the graph point whose sixth field equals idx: a vertical line across the
     * plot, a filled pentagon hanging from the plot top with a white inner outline, then either
     * the point readout or the title. idx must also be below the size of graphPoints.
     */
    void drawSelectedMarker (Canvas canvas, int idx) {
        Paint paint = new Paint();
        int cursorColor = Color.argb(0xff, 255, 255, 255);
        int startColor = Color.argb(0xff, 225, 113, 0);
        Path markerPath = new Path();
        Path areaPath = new Path();
        float pos = markerSize * density;

        if (hasTimes) {
            if (idx >= 0 && idx < graphPoints.size()) {
                int i;
                for (i = 0; i < graphPoints.size(); i++) {
                    if (graphPoints.get(i).sixth == idx) {
                        float fx;
                        switch (graphType) {
                            case 0:
                            case 1:
                                fx = (float) graphPoints.get(i).first;
                                fx = fx * xScale;
                                fx = fx + plotRect.left;
                                break;
                            case 2:
                            case 3:
                                int t = 0;
                                if (trackPoints.get(i).time / 1000 >= 0) {
                                    if (trackPoints.get(i).time / 1000 <= Integer.MAX_VALUE) {
                                        t = (int) (trackPoints.get(i).time / 1000);
                                    }
                                }
                                fx = (float) ((double) (t - startTime) * xScale);
                                fx = fx + plotRect.left;
                                break;
                            case 4:
                            case 5:
                                fx = (float) graphPoints.get(i).second;
                                fx = fx * xScale;
                                fx = fx + plotRect.left;
                                break;
                            default:
                                fx = 0;
                                break;
                        }

                        // The pin tip sits two pin sizes below the plot top; the straight sides
                        // run from the top down to two thirds of a pin size above the tip.
                        float fy = plotRect.top + pos * 2;

                        paint.setColor(startColor);
                        paint.setStrokeWidth(2 * density);
                        paint.setStyle(Paint.Style.STROKE);
                        markerPath.moveTo(fx, plotRect.top);
                        markerPath.lineTo(fx, plotRect.top + plotRect.height());
                        canvas.drawPath(markerPath, paint);
                        markerPath.reset();

                        //draw pin label.
                        float x0 = fx - pos / 2;
                        float y0 = fy - pos * 2;
                        areaPath.moveTo(x0, y0);
                        float x1 = fx + pos / 2;
                        areaPath.lineTo(x1, y0);
                        float y1 = fy - pos * 2 / 3;
                        areaPath.lineTo(x1, y1);
                        areaPath.lineTo(fx, fy);
                        areaPath.lineTo(x0, y1);
                        areaPath.lineTo(x0, y0);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setColor(startColor);
                        canvas.drawPath(areaPath, paint);
                        areaPath.reset();

                        // The outline is inset by one pixel so the white edge lies inside the
                        // filled shape.
                        x0 += 1;
                        y0 += 1;
                        areaPath.moveTo(x0, y0);
                        x1 -= 1;
                        areaPath.lineTo(x1, y0);
                        areaPath.lineTo(x1, y1);
                        areaPath.lineTo(fx, fy - 1);
                        areaPath.lineTo(x0, y1);
                        areaPath.lineTo(x0, y0);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(cursorColor);
                        canvas.drawPath(areaPath, paint);
                        areaPath.reset();


                        // Stored for the drag hit test in onTouchDown.
                        markerPoint = new PointF(fx, fy);

                        // While infoShown is false the readout replaces the title and the method
                        // returns before drawTitle.
                        if (!infoShown) {
                            drawMarkerTooltip(canvas, i, fx, fy);
                            return;
                        }
                        break;
                    }
                }
                // No point carries this index, so neither readout nor title is drawn.
                if (i >= graphPoints.size()) {
                    return;
                }
            }
            // Reached when idx is out of range, such as -1, or when the readout is suppressed.
            drawTitle(canvas);
        }
    }

    /**
     * Builds six readout strings at fixed positions (altitude, distance, speed, pace, clock time,
     * elapsed time), using empty strings where data is missing so positions stay fixed, then joins
     * those relevant to graphType and centres the text in the title band. idx indexes both
     * graphPoints and trackPoints.
     */
    void drawMarkerTooltip (Canvas canvas, int idx, float fx, float fy) {
        touchArea = new RectF();

        Paint paint = new Paint();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());

        float fontSize = density * 10f;
        ArrayList<String> labels = new ArrayList<String>();
        int startColor = Color.argb(0xff, 255, 113, 0);

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(startColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        String text = "";
        if (hasTimes) {
            // A missing altitude shows only the label; stored values from -999999 up to -999900
            // display as 0.
            if (graphPoints.get(idx).third > -999999) {
                int altitude = graphPoints.get(idx).third;
                if (altitude <= -999900) {
                    altitude = 0;
                }
                labels.add("標高 " + String.format(Locale.US, "%.2f", unitConverter.convertAltitude(altitude / 100.0, 1)) + unitConverter.altitudeUnit("m"));
            } else {
                labels.add("標高 ");
            }
            // Under 1000 m whole metres, otherwise kilometres with three decimals.
            if (graphPoints.get(idx).first < 1000) {
                labels.add("距離 " + String.format(Locale.US, "%.0f", unitConverter.convertDistance(graphPoints.get(idx).first, 1)) + unitConverter.distanceUnit("m"));
            } else if (graphPoints.get(idx).first < 10000) {
                labels.add("距離 " + String.format(Locale.US, "%.3f", unitConverter.convertDistance(graphPoints.get(idx).first / 1000, 0)) + unitConverter.distanceUnit("km"));
            } else {
                labels.add("距離 " + String.format(Locale.US, "%.3f", unitConverter.convertDistance(graphPoints.get(idx).first / 1000, 0)) + unitConverter.distanceUnit("km"));
            }
            // Speeds of -9999 or below are treated as absent.
            if (isRecordedTrack && trackPoints.get(idx).speed > -9999) {
                labels.add("速度 " + String.format(Locale.US, "%.0f", unitConverter.convertDistance((trackPoints.get(idx).speed * 3600) / 1000, 0)) + unitConverter.distanceUnit("km/h"));
            } else {
                labels.add("");
            }

            if (isRecordedTrack && trackPoints.get(idx).speed > 0) {
                // Per-point pace computed as in the info panel; only positive speeds give one.
                double pace = (1 / unitConverter.convertDistance(trackPoints.get(idx).speed / 1000, 0)) / 60;
                String timeString = "";
                if (pace >= 10) {
                    timeString = String.format(Locale.US, "%d", (int) (pace)) + "'/";
                } else if (pace >= 1) {
                    timeString = String.format(Locale.US, "%.1f", pace) + "'/";
                } else {
                    timeString = String.format(Locale.US, "%d", (int) (pace * 60)) + "\"" + "/";
                }
                labels.add("\u307a\u30fc\u30b9 " + timeString + unitConverter.distanceUnit("km"));
            } else {
                labels.add("");
            }


            if (isRecordedTrack) {
                // Point time shown in the device's time zone.
                labels.add("時刻 " + sdf.format(new Date(trackPoints.get(idx).time)));
            } else {
                labels.add("");
            }
            labels.add("経過時間 " + FileNames.formatDuration(graphPoints.get(idx).second * 1000L));
            // Each graph type leads with its x value, then altitude or speed details. Example:
            // distance-altitude joins distance, clock time, altitude and speed.
            switch (graphType) {
                case 0:
                    text = labels.get(1) + " " + labels.get(4) + " " + labels.get(0) + " " + labels.get(2);
                    break;
                case 1:
                    text = labels.get(1) + " " + labels.get(4) + " " + labels.get(2) + " " + labels.get(3);
                    break;
                case 2:
                    text = labels.get(4) + " " + labels.get(0) + " " + labels.get(2);
                    break;
                case 3:
                    text = labels.get(4) + " " + labels.get(2) + " " + labels.get(3);
                    break;
                case 4:
                    text = labels.get(5) + " " + labels.get(0) + " " + labels.get(2);
                    break;
                case 5:
                    text = labels.get(5) + " " + labels.get(2) + " " + labels.get(3);
                    break;
                default:
                    text = "";
                    break;
            }
        }

        FileNames.Bounds textBounds = FileNames.measureText(paint, text, fontSize);
        // Centres the text horizontally and vertically within titleRect.
        RectF bmpFloat = FileNames.makeRectF(titleRect.left + (titleRect.width() - textBounds.width) / 2f, titleRect.top + (titleRect.height() / 2f - textBounds.height / 2f), textBounds.width, textBounds.height);
        canvas.drawText(text, bmpFloat.left, bmpFloat.top + bmpFloat.height(), paint);
    }

    /**
     * Draws titleText centred in titleRect in the standard text colour.
     */
    void drawTitle (Canvas canvas) {
        Paint paint = new Paint();
        float fontSize = density * 10f;
        backColor = getResources().getColor(R.color.superText);
        int textColor = Color.argb(0xff, Color.red(backColor), Color.green(backColor), Color.blue(backColor));

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        FileNames.Bounds textBounds = FileNames.measureText(paint, titleText, fontSize);
        RectF bmpFloat = FileNames.makeRectF(titleRect.left + (titleRect.width() - textBounds.width) / 2f, titleRect.top + (titleRect.height() / 2f - textBounds.height / 2f), textBounds.width, textBounds.height);
        canvas.drawText(titleText, bmpFloat.left, bmpFloat.top + bmpFloat.height(), paint);
    }

    /**
     * Ends playback: releases the keep-screen-on flag, stops the tick timer, restores the play
     * icon, rebuilds the graph, scrolls the listener to 0 with mode 2 and clears any photo; with
     * the photo option on it also restores the whole track to the map controller. context must be
     * an Activity.
     */
    void resetPlayback() {
        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cancelPlayTimer();
        resetPlayButton();
        invalidateGraph(true);
        playListener.onScroll(0, 2);
        if (photoView != null) {
            photoView.clearBitmap();
        }

        // The flag is cleared after the timer is cancelled, so a tick already posted finds either
        // a null timer or playback inactive.
        playing = false;
        if (app.settings.notifyOnDone) {
            app.mapControl.trackOverlay.clearMarkers();
            app.hotTrackController.stop();
            mapController.setPoints(trackPoints);
            mapController.attach(app.mapControl.map, app.mapControl.trackOverlay);
        }

    }


    /**
     * Scales to a square of iconSize dp without filtering.
     */
    public Bitmap scaleBitmap(Bitmap source, int iconSize) {
        return Bitmap.createScaledBitmap(source, (int) (iconSize * density), (int) (iconSize * density), false);
    }

    /**
     * Only x matters: a touch anywhere in a pixel column selects the point mapped to that column,
     * or -1 when it has none.
     */
    int indexAtPoint(Point point) {
        if (pixelIndexMap.indexOfKey(point.x) >= 0) {
            return pixelIndexMap.get(point.x);
        } else {
            return -1;
        }
    }

    /**
     * Loads density, icons and animations, restores the persisted graph type outside the layout
     * editor, computes initial ranges and installs the touch listener. The listener returns true
     * for every event, so this view keeps the whole gesture.
     */
    void initViews() {
        density = getResources().getDisplayMetrics().density;

        playIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_start);
        pauseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pause);
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.smartgraph_in_anim);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.smartgraph_out_anim);

        if (!isInEditMode()) {
            graphType = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).getInt("SmartGraphView.graphType", 0);

        }

        recalculate();

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("debug", "touch down");
                        onTouchDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("debug", "touch move");
                        onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("debug", "touch up");
                        onTouchUp(event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture drops the press so no point gets selected.
                        pressing = false;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Keeps the context, which at run time must be an Activity whose application is
     * SuperDemApplication, and starts the background thread before initViews.
     */
    void initialize(Context context) {
        this.context = context;
        if (!isInEditMode()) this.app = (SuperDemApplication) ((Activity)context).getApplication();
        // The thread is started here and quit when the view is detached from its window.
        graphThread = new HandlerThread("smartGraphThread");
        graphThread.start();
        graphHandler = new Handler(graphThread.getLooper());
        initViews();

    }

    boolean isMarkerDragging() {
        return markerDragging;
    }

    boolean isPlaybackActive() {
        return playing;
    }

    /**
     * Hit-tests a map coordinate against the track: the coordinate and every track segment are
     * projected linearly into a display-sized rectangle, and the first segment within 5 px gives
     * its start index. Returns -1 when none is close or the track has fewer than two points.
     */
    int findTouchedIndex(double latitude, double longitude, double north, double west, double south, double east) {
        int index = -1;

        Display display = ((WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);

        RectF fullRect = FileNames.makeRectF(0, 0, p.x, p.y);

        PointF point = toPixel(latitude, longitude, fullRect, north, west, south, east);

        for (int i = 0; i < trackPoints.size() - 1; i++) {
            PointF start = toPixel(trackPoints.get(i).latitude, trackPoints.get(i).longitude, fullRect, north, west, south, east);
            PointF end = toPixel(trackPoints.get(i + 1).latitude, trackPoints.get(i + 1).longitude, fullRect, north, west, south, east);
            if (distanceToSegment(point, start, end) <= 5) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Decides from the display size whether the container may show. It is hidden when taller than
     * 30% of the display height, so 2000 px allows at most 600 px. In landscape it is also hidden
     * when shorter than a third of the height on displays up to 1080 px wide, and on displays at
     * least 2048 px wide a container wider than three times its height is narrowed to exactly
     * that.
     */
    void recalculateLayout() {
        if (container != null) {
            Display display = ((WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);

            if (container.getHeight() > p.y * 3/10) {
                allowVisible = false;
                container.setVisibility(View.INVISIBLE);
                return;
            }

            if (p.x > p.y) {
                if ((container.getHeight() < p.y / 3) && (p.x <= 1080)) {
                    allowVisible = false;
                    container.setVisibility(View.INVISIBLE);
                    return;
                } else if (container.getWidth() > container.getHeight() * 3 && p.x >= 2048) {
                    int w = container.getWidth();
                    int h = container.getHeight();
                    w = h * 3;
                    container.getLayoutParams().width = w;
                    container.requestLayout();
                    return;
                }
            }

            // With room to spare, visibility follows sizeReady and layoutVisible.
            allowVisible = true;
            boolean visible = (sizeReady && layoutVisible);
            if (!visible) {
                container.setVisibility(View.INVISIBLE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Allocates a new view-sized bitmap and draws into it rather than onto the passed canvas;
     * onDraw then blits it. Bitmap.createBitmap rejects a zero width or height, so this must run
     * only after layout. Full-screen mode skips the profile and gives the panel the whole view.
     */
    void renderGraph(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        graphBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(graphBitmap);
        touchArea = new RectF();
        RectF plotRect;
        if (!fullScreen) {
            plotRect = drawGraphArea(bitmapCanvas);
        } else {
            plotRect = FileNames.makeRectF(0, 0, this.getWidth(), this.getHeight());
        }

        // The panel needs fresh ranges and steps, so they are recomputed here before it is drawn.
        if (!infoPanelOff) {
            computeRanges();
            computeSteps();
            drawInfoPanel(bitmapCanvas, plotRect);
        }
    }

    /**
     * Starts playback from the first point when the data has times: takes the map controller and
     * photo view from the hosting MapsActivity, clears map markers and requires a positive playing
     * span. Returns true once started; a zero span resets playback and returns false, and missing
     * times or points return false.
     */
    boolean startPlayback() {
        if (hasTimes) {
            final SettingsStore settings = SettingsStore.getInstance();

            mapController = ((MapsActivity) context).trackController;
            photoView = ((MapsActivity) context).photoPlayView;

            // selectedMarker is reset to the first point before playback starts.
            selectedMarker = 0;
            app.mapControl.trackOverlay.clearMarkers();

            app.hotTrackController.stop();

            if (trackPoints.size() > 0) {
                long playTotalSpan = getPlayTotalSpan();
                if (playTotalSpan > 0) {

                    // playing is set before anything is posted, so the first tick finds playback
                    // active.
                    playing = true;
                    resumeFromMarker = false;
                    ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    playListener.onScroll(0, 0);
                    ((MapsActivity) context).playPanel.hide();

                    // With the photo option on, map data for the whole time range of the track is
                    // loaded on the background thread.
                    this.graphHandler.post(new Runnable() {
                        public void run() {
                            if (settings.notifyOnDone) {
                                mapController.loadRange(new Date(trackPoints.get(0).time), new Date(trackPoints.get(trackPoints.size() - 1).time), -1);
                                mapController.setCurrentTime(new Date(trackPoints.get(0).time));
                                mapController.setPoints(trackPoints);
                            }
                        }
                    });

                    // Posted after the map loading to the same thread, so the tick timer starts
                    // only once that work has run.
                    graphHandler.post(new com.cyratix.superdem.PlaybackPostTask(this, settings, playTotalSpan));

                    return true;
                }
                resetPlayback();
            }
        }
        return false;
    }

    /**
     * Ranges must come before steps, since computeSteps reads and widens the ranges.
     */
    void recalculate() {
        computeRanges();
        computeSteps();
    }

    /**
     * Stops the blinking and restores the play icon and an empty time label; playButton and
     * playTimeLabel must already be set.
     */
    void resetPlayButton() {
        blinkAnim.cancel();
        Drawable drawable = new BitmapDrawable(getResources(), playIcon);
        playButton.setBackground(drawable);
        playTimeLabel.setText("");
    }

    /**
     * Red-tinted pause icon that fades in and out over 500 ms, reversing without end until
     * resetPlayButton cancels it.
     */
    void showPauseIcon() {
        Drawable drawable = new BitmapDrawable(getResources(), pauseIcon);
        drawable.setTint(ContextCompat.getColor(context, R.color.superRed));
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        playButton.setBackground(drawable);
        playTimeLabel.setText("");
        long duration = 500;
        long offset = 0;
        blinkAnim.setDuration(duration);
        blinkAnim.setStartOffset(offset);
        blinkAnim.setRepeatMode(Animation.REVERSE);
        blinkAnim.setRepeatCount(Animation.INFINITE);
        playButton.startAnimation(blinkAnim);
    }

    /**
     * Copies every record into new objects, so later changes to the caller's lists do not reach
     * the view. It marks dataChanged so the next onDraw rebuilds the bitmap, but ranges and steps
     * change only through recalculate or a render with the panel on.
     */
    void setData(int sourceId, String title, ArrayList<FileNames.LongMixedRecord> graphPoints, ArrayList<TrackPoint> trackPoints, boolean isRecordedTrack) {
        this.dataChanged = true;
        this.sourceId = sourceId;
        this.titleText = title;
        this.graphPoints.clear();
        for (int i = 0; i < graphPoints.size(); i++) {
            this.graphPoints.add(new FileNames.LongMixedRecord(graphPoints.get(i).first, graphPoints.get(i).second, graphPoints.get(i).third, graphPoints.get(i).fourth, graphPoints.get(i).fifth, graphPoints.get(i).sixth));
        }

        this.trackPoints.clear();
        for (int i = 0; i < trackPoints.size(); i++) {
            this.trackPoints.add(new TrackPoint(trackPoints.get(i).latitude, trackPoints.get(i).longitude, trackPoints.get(i).altitude, trackPoints.get(i).heading, trackPoints.get(i).speed, trackPoints.get(i).time, trackPoints.get(i).accuracy, trackPoints.get(i).name, trackPoints.get(i).reading, trackPoints.get(i).memo, trackPoints.get(i).icon, trackPoints.get(i).flags, trackPoints.get(i).comment));
        }

        this.isRecordedTrack = isRecordedTrack;
    }

    /**
     * Shows the container only if allowVisible permits, but records the request in layoutVisible
     * either way.
     */
    void setPanelVisible(boolean visible) {
        if (container != null) {
            if (visible) {
                if (allowVisible) {
                    container.setVisibility(View.VISIBLE);
                }
                layoutVisible = true;
            } else {
                container.setVisibility(View.INVISIBLE);
                layoutVisible = false;
            }
        }
    }

    /**
     * Plays the fade-in or fade-out animation on the container without changing its visibility.
     */
    void animatePanel(boolean show) {
        if (container != null) {
            container.startAnimation(show ? fadeInAnim : fadeOutAnim);
        }
    }

    /**
     * Can keep or hide the panel: a show request has effect only when layoutVisible is already set
     * and allowVisible permits, and hiding also clears layoutVisible.
     */
    void updatePanelVisibility(boolean visible) {
        if (container != null) {
            if (layoutVisible) {
                if (visible) {
                    if (allowVisible) {
                        container.setVisibility(View.VISIBLE);
                    }
                } else {
                    container.setVisibility(View.INVISIBLE);
                    layoutVisible = false;
                }
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Moves the play position to the selected point's time and redraws the pin without rebuilding
     * the bitmap.
     */
    void selectMarker(int marker) {
        selectedMarker = marker;
        updatePlayPosition();
        invalidateGraph(false);
    }

    /**
     * Shows or hides the play and action buttons together.
     */
    void setButtonsVisible(boolean visible) {
        int visibilitySetting = visible ? VISIBLE : INVISIBLE;
        playButton.setVisibility(visibilitySetting);
        actionButton.setVisibility(visibilitySetting);
    }

    /**
     * Runs on the main thread. A running playback is stopped; otherwise playback starts, unless
     * the photo option is on and storage access is missing, in which case an alert explains the
     * missing permission. A successful start shows the blinking pause icon and selects this track
     * on the map.
     */
    void togglePlay() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isPlaybackActive()) {
                    resetPlayback();
                    resetPlayButton();
                } else {
                    if (app.settings.notifyOnDone && (context == null || !((MapsActivity) context).storagePermitted)) {
                        // 権限が許可されていない場合の処理
                        if (context != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
                            builder.setTitle("写真ストレージへのアクセス権限");
                            builder.setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください");
                            //ボタンの設定
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which){
                                }
                            });

                            //ダイアログの作成
                            AlertDialog dialog = builder.create();
                            //ダイアログの表示
                            dialog.show();
                        }
                    } else {
                        if (startPlayback()) {
                            showPauseIcon();
                            app.mapControl.trackOverlay.selectTrack(sourceId);
                        }
                    }
                }
            }
        });
    }


    /**
     * Cancels and drops the tick timer; with no timer it does nothing.
     */
    void cancelPlayTimer () {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    /**
     * A press within 20 dp of the pin in both directions starts a drag. Any other press inside the
     * plot starts the 600 ms hold timer, replacing a previous one; a release before it fires
     * selects a point.
     */
    boolean onTouchDown(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        markerTouched = false;
        if (!markerDragging) {
            if (Math.abs(point.x - markerPoint.x) <= density * 20 && Math.abs(point.y - markerPoint.y) <= density * 20) {
                Log.d("debug", "marker on");
                markerDragging = true;
                dragStart = point;
                return true;
            } else {
                if (plotRect.contains(point.x, point.y)) {
                    pressing = true;
                    if (touchTimer != null) {
                        touchTimer.cancel();
                    }
                    touchTimer = new Timer();
                    touchTask = new TouchHoldTask();
                    touchTimer.schedule(touchTask, 600, 600);
                }
            }
        }
        return false;
    }

    /**
     * Ends a drag without selecting, or, after a short press, selects the point under the release
     * x: with times it becomes selectedMarker and sets the play position, without times it becomes
     * touchedIndex. setTouchedMarker runs even when nothing lies under the finger, acting on the
     * previous selection.
     */
    boolean onTouchUp(MotionEvent event) {
        if (markerDragging) {
            markerDragging = false;
            return false;
        } else if (pressing) {
            pressing = false;

            PointF point = new PointF(event.getX(), event.getY());
            int index = indexAtPoint(new Point((int) point.x, (int) point.y));
            if (index != -1) {
                if (!hasTimes) {
                    touchedIndex = index;
                    selectedMarker = -1;
                } else {
                    touchedIndex = -1;
                    selectedMarker = index;
                    updatePlayPosition();
                }
            }
            setTouchedMarker(false);
            return true;
        }
        return false;
    }

    /**
     * Advances playback one step and schedules the next tick. At the last point's scaled time it
     * moves to the last point, reports it and resets. Otherwise it finds the first later point
     * whose scaled time is past playPosition, places the position between it and the point before,
     * reports it, and restarts the timer unless a photo is pending. If no point qualifies,
     * playback resets.
     */
    void getCurrentPlay() {
        if (!isPlaybackActive()) {
            return;
        }

        if (selectedMarker >= 0 && selectedMarker < trackPoints.size()) {
            playPosition += playStepMs;

            // Reaching the scaled end time finishes playback on the last point.
            if (playPosition >= (long) (trackPoints.get(trackPoints.size() - 1).time * timeScaleRatio)) {
                selectedMarker = trackPoints.size() - 1;
                playListener.onLocationChanged(trackPoints.get(selectedMarker).latitude, trackPoints.get(selectedMarker).longitude, selectedMarker, true);

                invalidateGraph(false);
                resetPlayback();

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }, 1000); // 1000ミリ秒後に開始

                return;
            }

            boolean isContinuous = true;
            // The search starts after the current marker, so playback only moves forward.
            for (int i = selectedMarker + 1; i < trackPoints.size(); i++) {
                if (playPosition < (long) (trackPoints.get(i).time * timeScaleRatio)) {
                    int idxBefore = i - 1;
                    if (idxBefore >= 0) {
                        // Across a segment end, or a gap of at least 2,400,000 ms (40 minutes),
                        // the clock jumps to one step before the next point instead of moving
                        // through the gap.
                        if ((trackPoints.get(idxBefore).flags & 2) == 2 || trackPoints.get(i).time - trackPoints.get(idxBefore).time >= 2400000L) {
                            playPosition = ((long) (trackPoints.get(i).time * timeScaleRatio)) - playStepMs;
                        } else {
                            //通常処理
                            double diff = (trackPoints.get(i).time - trackPoints.get(idxBefore).time) * timeScaleRatio;
                            // Linear interpolation by time. Example with ratio 1: point times 0
                            // and 10000 ms and playPosition 2500 give dv1 2500 and dv2 7500, so
                            // the position lies a quarter of the way from the earlier point to the
                            // later one.
                            double dv1 = (double) playPosition - ((double) trackPoints.get(idxBefore).time * timeScaleRatio); //playPositionとの差分
                            double dv2 = ((double) trackPoints.get(i).time * timeScaleRatio) - (double) playPosition; //playPositionとの差分

                            double f = 0;
                            double g = 0;

                            Date dt1 = new Date(trackPoints.get(idxBefore).time);

                            // When the photo option is on and the earlier point has a photo, the
                            // track is detached from the map and the photo is loaded; ticking
                            // stops here and resumes only through the action passed to showPhoto.
                            if (app.settings.notifyOnDone && mapController != null && mapController.hasPhotoAt(dt1)) {
                                resumeFromMarker = false;
                                mapController.detach(app.mapControl.map, app.mapControl.trackOverlay);
                                ResultCallback<PlayPosition> callback = new ResultCallback<PlayPosition>() {

                                    @Override
                                    public void onResult(PlayPosition position) {

                                        // A photo arriving within a second of the previous resume
                                        // is shown in continuous mode.
                                        boolean continuous = ((new Date().getTime() - lastTapTime < 1000));

                                        ValueProvider<Boolean> action = new ValueProvider<Boolean>() {
                                            @Override
                                            public Boolean get() {
                                                lastTapTime = new Date().getTime();
                                                // After a normal advance the clock steps back one
                                                // tick and restarts with 10 ms ticks; after a marker
                                                // set the position, ticks resume at the normal step.
                                                if (!resumeFromMarker) {
                                                    playPosition = playPosition - playStepMs;
                                                    playTimer = new Timer();
                                                    playTask = new PlayTimerTask();
                                                    playTimer.schedule(playTask, 10, 10);
                                                } else {
                                                    playTimer = new Timer();
                                                    playTask = new PlayTimerTask();
                                                    playTimer.schedule(playTask, playStepMs, playStepMs);
                                                }

                                                return true;
                                            }
                                        };

                                        photoView.showPhoto(position.bitmap, position.time, position.index, position.heading, (continuous) ? 1 : 0, false, action);

                                    }
                                };

                                mapController.loadPhoto(dt1, callback);
                                isContinuous = false;
                            } else {
                                isContinuous = true;
                            }

                            // A zero or negative interval places the position on the later point.
                            if (diff > 0) {
                                f = ((trackPoints.get(i).latitude * dv1) + (trackPoints.get(idxBefore).latitude * dv2)) / diff;
                                g = ((trackPoints.get(i).longitude * dv1) + (trackPoints.get(idxBefore).longitude * dv2)) / diff;
                                playListener.onToggle(false);
                                playListener.onLocationChanged(f, g, selectedMarker, true);
                            } else {
                                f = trackPoints.get(i).latitude;
                                g = trackPoints.get(i).longitude;
                                playListener.onToggle(false);
                                playListener.onLocationChanged(f, g, selectedMarker, true);
                            }
                            playListener.onScroll(idxBefore, 1);
                            invalidateGraph(false);
                        }
                    }
                    // The marker becomes the point just before playPosition, and the label shows
                    // the unscaled time.
                    selectedMarker = idxBefore;
                    long playDate = (long) (playPosition / timeScaleRatio);
                    setSmartPlayTime(playDate);
                    if (isContinuous) {
                        playTimer = new Timer();
                        playTask = new PlayTimerTask();
                        playTimer.schedule(playTask, playStepMs, playStepMs);
                    }
                    return;
                }
            }
        }

        // Reached when the marker is out of range or no later point remains.
        resetPlayback();
    }


    /**
     * Counts runs of equal fifth values in indexList. Example: 1, 1, 2, 2, 1 gives 3; an empty
     * list gives 0.
     */
    int getIndexCount() {
        int count = 0;
        if (indexList.size() > 0) {
            int x = indexList.get(0).fifth;
            count++;
            for (int i = 0; i < indexList.size(); i++) {
                if (indexList.get(i).fifth != x) {
                    x = indexList.get(i).fifth;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first record of each run of equal fifth values; the first entry is the stored
     * object, later ones are copies.
     */
    ArrayList<FileNames.MixedRecord> getIndexData() {
        ArrayList<FileNames.MixedRecord> list = new ArrayList<FileNames.MixedRecord>();

        if (indexList.size() > 0) {
            int x = indexList.get(0).fifth;
            list.add(indexList.get(0));

            for (int i = 1; i < indexList.size(); i++) {
                if (indexList.get(i).fifth != x) {
                    x = indexList.get(i).fifth;
                    list.add(new FileNames.MixedRecord(indexList.get(i).first, indexList.get(i).second, indexList.get(i).third, indexList.get(i).fourth, indexList.get(i).fifth, indexList.get(i).sixth));
                }
            }
        }

        return list;
    }

    /**
     * Sums the durations of the track's segments, split after each point whose end flag is set,
     * leaving out the gaps between segments. Example: times 0, 10, 20 (end flag), 30, 50 give 20 +
     * 20 = 40. Fewer than two points give 0.
     */
    long getPlayTotalSpan() {
        long playTotalSpan = 0;
        int idxRangeTop = 0;
        for (int i = 1; i < trackPoints.size(); i++) {
            if ((trackPoints.get(i - 1).flags & 2) == 2) {
                playTotalSpan += (trackPoints.get(i - 1).time - trackPoints.get(idxRangeTop).time);
                idxRangeTop = i;
            } else if (i == trackPoints.size() - 1) {
                playTotalSpan += (trackPoints.get(i).time - trackPoints.get(idxRangeTop).time);
            }
        }
        return playTotalSpan;
    }

    /**
     * Only a drag in progress reacts: each horizontal move selects the point under the new x as a
     * tap would, and notifies without scrolling.
     */
    boolean onTouchMove(MotionEvent event) {

        if (markerDragging) {
            PointF point = new PointF(event.getX(), event.getY());

            if (Math.abs(dragStart.x - point.x) > 0) {
                dragStart = point;

                int index = indexAtPoint(new Point((int) point.x, (int) point.y));
                if (index != -1) {
                    if (!hasTimes) {
                        touchedIndex = index;
                        selectedMarker = -1;
                    } else {
                        touchedIndex = -1;
                        selectedMarker = index;
                        updatePlayPosition();
                    }
                }
                setTouchedMarker(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the playback clock to the marker's scaled time and marks a resume; with the photo
     * option on and a map controller present it also moves the controller's current time there. An
     * out-of-range marker leaves everything unchanged.
     */
    void updatePlayPosition() {
        if (selectedMarker >= 0 && selectedMarker < trackPoints.size()) {
            playPosition = (long) (trackPoints.get(selectedMarker).time * timeScaleRatio);
            resumeFromMarker = true;
            if (app.settings.notifyOnDone && mapController != null) {
                mapController.setCurrentTime(new Date(trackPoints.get(selectedMarker).time));
            }
        }
    }

    void redrawFull() {
        invalidateGraph(true);
    }


    /**
     * The flag is assigned, not combined: a call with false before the next draw replaces an
     * earlier true, and the bitmap is then rebuilt only if the size or dataChanged calls for it.
     */
    void invalidateGraph(boolean dataChanged) {
        needsRedraw = dataChanged;
        invalidate();
    }

    /**
     * Rebuilds the cached bitmap when the size changed by more than 10 px, the data changed or a
     * rebuild was requested, then blits it and draws the pin on top. All request flags are cleared
     * and the size recorded for the next comparison.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // サイズ変更またはデータ変更時にキャッシュを再生成
        if (Math.abs(getWidth() - lastWidth) > 10 || Math.abs(getHeight() - lastHeight) > 10 || dataChanged) {
            needsRedraw = true;
        }

        if (needsRedraw) {
            renderGraph(canvas);
        }

        drawCachedBitmap(canvas);
        if (hasTimes) {
            drawSelectedMarker(canvas, selectedMarker);
        }
        infoShown = false;
        needsRedraw = false;
        dataChanged = false;
        lastWidth = getWidth();
        lastHeight = getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching after a detach needs a new thread, since a quit looper does not run again.
        if (!graphThread.isAlive()) {
            graphThread = new HandlerThread("smartGraphThread");
            graphThread.start();
            graphHandler = new Handler(graphThread.getLooper());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // quitSafely lets messages already due finish before the looper stops.
        graphThread.quitSafely();
        super.onDetachedFromWindow();
    }

    void setLimitOverFlag(boolean limit) {
        limitOverflow = limit;
    }

    void setListener(SmartGraphListener listener) {
        playListener = listener;
    }

    /**
     * Same as selectMarker but without a redraw.
     */
    void setMarker(int idx) {
        selectedMarker = idx;
        updatePlayPosition();
    }

    void setPlayTimeLabel(String value) {
        playTimeLabel.setText(value);
    }

    void setSectionGraphRatio(int value) {
        sectionRatio = value;
    }

    /**
     * Persists the choice under the key initViews reads, so it is restored when the view is
     * created again.
     */
    void setSectionGraphType(int value) {
        graphType = value;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("SmartGraphView.graphType", graphType);
        edit.apply();
    }

    void setSectionViewScale(double value) {
        viewScale = value;
    }

    void setSectionViewStatus(int value) {
        viewStatus = value;
    }

    /**
     * Formats in the device time zone; callers pass unscaled track time in milliseconds.
     */
    void setSmartPlayTime(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        setPlayTimeLabel(sdf.format(new Date(date)));
    }

    void setTouched(int value) {
        touchedIndex = value;
    }

    /**
     * Notifies the listener of the current selection and redraws the pin: for data without times
     * when touchedIndex is set, for data with times when selectedMarker is set, calling onSelect
     * unless viewStatus is 1.
     */
    void setTouchedMarker(boolean scroll) {
        if (touchedIndex != -1 && !hasTimes) {
            invalidateGraph(false);
            playListener.onToggle(false);
            if (viewStatus != 1 && touchedIndex >= 0) {
                indexList.size();
            }
        }
        if (selectedMarker != -1 && hasTimes) {
            invalidateGraph(false);
            playListener.onToggle(false);
            if (viewStatus != 1) {
                playListener.onSelect(selectedMarker, scroll);
            }
        }
    }

    /**
     * Replaces the contents of indexList with copies of the route records.
     */
    void setupData(ArrayList<FileNames.MixedRecord> route) {
        indexList.clear();
        for (int i = 0; i < route.size(); i++) {
            indexList.add(new FileNames.MixedRecord(route.get(i).first, route.get(i).second, route.get(i).third, route.get(i).fourth, route.get(i).fifth, route.get(i).sixth));
        }
    }

    /**
     * Fills the statistics fields read by drawInfoPanel from graphPoints and trackPoints:
     * end-to-end bearing, altitude difference and slope, highest and lowest heights, top and
     * lowest speed, surface distance, climb, descent and average speed. Without times only the
     * resets run.
     */
    void computeStats() {
        // Starting values that the first height compared replaces; with no points they remain and
        // the panel shows them.
        minHeight = 99999;
        maxHeight = -99999;
        heightDiff = 0;
        bearing = 0;
        gradient = 0;
        reverseGradient = 0;

        if (hasTimes && graphPoints.size() > 0) {
            // Bearing is taken from the last point toward the first using the fourth and fifth
            // fields; the distance uses method 2 from first to last.
            bearing = geoCalculator.bearing(graphPoints.get(graphPoints.size() - 1).fourth, graphPoints.get(graphPoints.size() - 1).fifth, graphPoints.get(0).fourth, graphPoints.get(0).fifth);
            double distance = geoCalculator.distanceByMethod(graphPoints.get(0).fourth, graphPoints.get(0).fifth, graphPoints.get(graphPoints.size() - 1).fourth, graphPoints.get(graphPoints.size() - 1).fifth, 2);
            // heightDiff and the slopes are set only when both end points have an altitude. Slope
            // angle in degrees from the altitude change in metres over the straight-line distance
            // between the end points; reverseGradient is the same from the end back to the start.
            if (graphPoints.get(graphPoints.size() - 1).third > (-999900) && graphPoints.get(0).third > (-999900)) {
                heightDiff = graphPoints.get(graphPoints.size() - 1).third - graphPoints.get(0).third;
                gradient = Math.atan2((graphPoints.get(graphPoints.size() - 1).third - graphPoints.get(0).third) / 100.0, distance) * 180/PI;
                reverseGradient = Math.atan2((graphPoints.get(0).third - graphPoints.get(graphPoints.size() - 1).third) / 100.0, distance) * 180/PI;
            }
            // Uses the first and last track points, so trackPoints must not be empty when
            // graphPoints is not.
            totalSpanMs = trackPoints.get(trackPoints.size() - 1).time - trackPoints.get(0).time;
            totalDuration = graphPoints.get(graphPoints.size() - 1).second;
        }
        totalClimb = 0;
        totalDescent = 0;
        stripDistance = 0;
        averageSpeed = 0;
        topSpeed = 0;
        lowestSpeed = 0;
        if (hasTimes) {
            for (int i = 0; i < graphPoints.size(); i++) {
                // Missing altitudes count as 0 m for the height extremes.
                double s = graphPoints.get(i).third;
                if (graphPoints.get(i).third <= -999900) {
                    s = 0;
                }
                if (minHeight > s / 100) {
                    minHeight = s / 100;
                }
                if (maxHeight < s / 100) {
                    maxHeight = s / 100;
                }
            }

            boolean isFirst = true;
            for (int i = 0; i < trackPoints.size(); i++) {

                // Only speeds above -9999 count; the first of them seeds both extremes.
                if (trackPoints.get(i).speed > -9999) {
                    if (isFirst) {
                        isFirst = false;
                        topSpeed = trackPoints.get(i).speed;
                        lowestSpeed = trackPoints.get(i).speed;
                    }
                    if (topSpeed < trackPoints.get(i).speed) {
                        topSpeed = trackPoints.get(i).speed;
                    }
                    if (lowestSpeed > trackPoints.get(i).speed) {
                        lowestSpeed = trackPoints.get(i).speed;
                    }
                }
            }
        }

        if (hasTimes) {
            double total = 0;
            int last = 0;
            int sum = 0;
            double runDistance = 0;
            int count = 0;

            for (int i = 0; i < graphPoints.size(); i++) {
                if (i > 0) {

                    // Surface distance adds the hypotenuse of horizontal and vertical change per
                    // step. Example: 30 m forward and a rise of 4000 (40 m) add 50 m.
                    double dx = graphPoints.get(i).first - graphPoints.get(i - 1).first;
                    double dy = (double) (graphPoints.get(i).third - graphPoints.get(i - 1).third) / 100;

                    // ユークリッド距離の計算
                    stripDistance += Math.hypot(dx, dy);

                    double v0 = (graphPoints.get(i - 1).third < -999900) ? -1 : (graphPoints.get(i - 1).third == -999900) ? 0 : 1;
                    double v1 = (graphPoints.get(i).third <= -999900) ? 0 : graphPoints.get(i).third;

                    runDistance += dx;
                    sum += v1;
                    count += 1;
                    total += dx;

                    // 10m ごとの平均標高の差分を累積標高として集計する
                    if (runDistance >= 10) {
                        // Climb is measured between altitude averages over runs of at least 10 m.
                        // Example: previous average 10000, then two points 5 m apart at 10200 and
                        // 10400 average 10300, a 3 m delta added to totalClimb; falls add negative
                        // deltas to totalDescent. Missing altitudes enter the average as 0.
                        int now = sum/count;
                        double delta = (double) (now - last) / 100;

                        if (delta > 0) {
                            totalClimb += delta;
                        } else {
                            totalDescent += delta;
                        }
                        last = now;

                        runDistance = 0;
                        count = 0;
                        sum = 0;
                    }

                } else {
                    if (graphPoints.get(i).third <= -999900) {
                        last = 0;
                    } else {
                        last = graphPoints.get(i).third;
                    }
                }
            }
            if (totalSpanMs != 0) {
                // Metres over whole seconds; the seconds are truncated, so a span under 1000 ms
                // divides by zero and gives an infinite average.
                averageSpeed = total / (totalSpanMs / 1000);
            }
        }

    }

    /**
     * Scans the points for altitude, distance, speed, clock-time and elapsed-time extremes and
     * stores them as the axis ranges. A planned track cannot use the clock-time graph types, so
     * those are switched to distance-altitude and the choice is persisted.
     */
    void computeRanges() {
        if (hasTimes && !isRecordedTrack && (graphType == 2 || graphType == 3)) {
            graphType = 0;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
            editor.putInt("SmartGraphView.graphType", graphType);
            editor.apply();
        }

        // minAlt starts high so the first valid altitude replaces it; maxAlt and both speed bounds
        // start at 0, so maxAlt never ends below 0 and the speed range always includes 0.
        int minAlt = 999999;
        int maxAlt = 0;
        double maxDist = 0;
        int minSpd = 0;
        int maxSpd = 0;

        long startT = 0;
        long endT = 0;
        int maxTime = 0;

        if (hasTimes) {

            for (int i = 0; i < graphPoints.size(); i++) {
                long utcTime = 0;
                // Seconds outside the int range count as 0.
                if ((trackPoints.get(i).time / 1000) >= 0 && (trackPoints.get(i).time / 1000 <= Integer.MAX_VALUE)) {
                    utcTime = trackPoints.get(i).time / 1000;
                }
                if (i == 0) {
                    startT = utcTime;
                }
                if (graphPoints.get(i).third > (-999900)) {
                    if (minAlt >= graphPoints.get(i).third) {
                        minAlt = graphPoints.get(i).third;
                    }
                    if (maxAlt <= graphPoints.get(i).third) {
                        maxAlt = graphPoints.get(i).third;
                    }
                }
                if (maxDist <= graphPoints.get(i).first) {
                    maxDist = graphPoints.get(i).first;
                }
                if (trackPoints.get(i).speed > -9999) {
                    if (i == 0) {
                        startT = utcTime;
                    }
                    if (minSpd >= (int) (trackPoints.get(i).speed * 3600)) {
                        minSpd = (int) (trackPoints.get(i).speed * 3600);
                    }
                    if (maxSpd <= (int) (trackPoints.get(i).speed * 3600)) {
                        maxSpd = (int) (trackPoints.get(i).speed * 3600);
                    }
                }

                // startT and endT track the earliest and latest seconds seen; the first point
                // seeds startT.
                if (startT >= utcTime) {
                    startT = utcTime;
                }
                if (endT <= utcTime) {
                    endT = utcTime;
                }

                if (maxTime <= (int) (graphPoints.get(i).second)) {
                    maxTime = (int) (graphPoints.get(i).second);
                }
            }
        }

        // No altitude found: both bounds fall back to 0 and computeSteps then gives the range a
        // fixed width.
        if (minAlt == 999999) {
            minAlt = 0;
            maxAlt = 0;
        }

        minAltitude= minAlt;
        maxAltitude = maxAlt;

        startDistance = 0;
        totalDistance = (int) maxDist;
        minSpeed = minSpd;
        maxSpeed = maxSpd;
        startTime = (int) startT;
        endTime = (int) endT;

        startDistanceMark = 0;
        endDistance = maxTime;

    }

    /**
     * Chooses each grid step as the largest candidate that still gives enough divisions. Example:
     * totalDistance 3500 m in metric with viewScale 1 needs 3 divisions; 3500 / 1000 is 3, so 1000
     * m is chosen. Every step is then forced to at least 1, the altitude and speed ranges widened
     * to step multiples, and zero spans given a fixed width.
     */
    void computeSteps() {
        int idx;
        distanceStep = distanceScales[0];
        for (idx = distanceScales.length - 1; idx >= 0; idx--) {
            int dist = 0;
            // Outside metric the distance is first turned into whole display units, so steps are
            // counted in those units.
            if (unitConverter.distanceSystem != 0) {
                dist = totalDistance / 1000;
                dist = unitConverter.convertDistanceInt(dist, 0);
                if (dist / (distanceScales[idx]) >= (int) (viewScale * 3)) {
                    distanceStep = distanceScales[idx];
                    break;
                }
            } else {
                dist = totalDistance;
                if (dist / (distanceScales[idx]) >= (int) (viewScale * 3)) {
                    distanceStep = distanceScales[idx];
                    break;
                }
            }
        }

        timeStep = timeSteps[0];
        for (idx = timeSteps.length - 1; idx >= 0; idx--) {
            int dist = endTime - startTime;
            if (dist / (timeSteps[idx]) >= (int) (viewScale * 3)) {
                timeStep = timeSteps[idx];
                break;
            }
        }

        elapsedStep = timeSteps[0];
        for (idx = timeSteps.length - 1; idx >= 0; idx--) {
            int dist = endDistance - startDistanceMark;
            if (dist / (timeSteps[idx]) >= (int) (viewScale * 3)) {
                elapsedStep = timeSteps[idx];
                break;
            }
        }

        altitudeStep = altitudeSteps[0];
        for (idx = altitudeSteps.length - 1; idx >= 0; idx--) {
            // Altitude steps are picked in display hundredths and converted back to stored units;
            // this axis needs 3 divisions regardless of viewScale.
            if (unitConverter.convertAltitudeInt(maxAltitude - minAltitude, 1) / altitudeSteps[idx] >= 3) {
                altitudeStep = unitConverter.fromDisplayAltitudeRounded(altitudeSteps[idx], 1);
                break;
            }
        }

        // Speed reuses the altitude candidate table, converted through the distance unit.
        speedStep = altitudeSteps[0];
        for (idx = altitudeSteps.length - 1; idx >= 0; idx--) {
            if (unitConverter.convertDistanceInt(maxSpeed - minSpeed, 1) / altitudeSteps[idx] >= 3) {
                speedStep = unitConverter.fromDisplayDistanceRounded(altitudeSteps[idx], 1);
                break;
            }
        }

        if (distanceStep < 1) {
            distanceStep = 1;
        }
        if (timeStep < 1) {
            timeStep = 1;
        }
        if (elapsedStep < 1) {
            elapsedStep = 1;
        }
        if (altitudeStep < 1) {
            altitudeStep = 1;
        }
        if (speedStep < 1) {
            speedStep = 1;
        }

        // Widens the altitude range outward to step multiples, plus one extra step below. Example:
        // min 12345, max 15678 and step 1000 give 11000 and 16000; a min of -250 with step 100
        // becomes -300 and then -400.
        minAltitude = ((minAltitude > 0) ? (minAltitude / altitudeStep) : ((-minAltitude / altitudeStep + 1) * -1)) * altitudeStep;
        minAltitude = minAltitude - altitudeStep;
        maxAltitude = (maxAltitude / altitudeStep + 1) * altitudeStep;
        // Speed min rounds toward zero and max goes up one step: 0 and 7300 with step 1000 give 0
        // and 8000.
        minSpeed = minSpeed / speedStep * speedStep;
        maxSpeed = (maxSpeed / speedStep + 1) * speedStep;

        // Keeps every span positive so the scales in drawGraphArea stay finite: an empty altitude
        // range becomes 10000 (100 m) wide and an empty speed range 1000.
        if (totalDistance == 0) {
            totalDistance = 1;
        }
        if (maxAltitude - minAltitude == 0) {
            maxAltitude = minAltitude + 10000;
        }
        if (maxSpeed - minSpeed == 0) {
            maxSpeed = minSpeed + 1000;
        }
        columnCount = hasTimes ? 5 : 4;
    }
}
