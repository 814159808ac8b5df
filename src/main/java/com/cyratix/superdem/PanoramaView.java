/*
 * Shows a panorama bitmap taken from the application's renderer, draws the renderer's overlays,
 * azimuth scale and labels over it, and turns touch input into panning, pinch zoom and marker
 * taps. A touch listener sends single-pointer touches first to a marker hit-test, then to the
 * gesture detector, and all other touches to the scale detector. Each scroll updates scrollX and
 * scrollY, the derived heading, the compass and the selected marker. In phase 0 the panorama wraps
 * horizontally, so drawing and marker lookup are repeated one panorama width away; in other phases
 * panning is clamped and the edge shift panels appear. setTargetHeading feeds a timer animation
 * that eases currentHeading toward the target on the main thread.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PanoramaView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Receives marker taps from handleTap and field-of-view changes from onScaleEnd; it must be
     * set before either can run.
     */
    private LocationObserver listener = null;
    SuperDemApplication app = null;
    float density = getResources().getDisplayMetrics().density;
    private Paint paint;

    double scrollX = 0;
    double scrollY = 0;
    double maxZoom = 100;
    double heading = 0;

    private Bitmap panoramaBitmap = null;
    private boolean needsDraw = true;

    private double panoramaWidth = 0;
    private double panoramaHeight = 0;
    private double contentWidth = 0;
    private double contentHeight = 0;

    /**
     * Index into the renderer's markers that is drawn as the selected label; -1 means no
     * selection.
     */
    private int selectedIndex = -1;

    /**
     * Set in onScale from the renderer: maxAngle is the upper clamp for the pinch angle, and
     * targetAngle is the clamped result that onScaleEnd applies.
     */
    private double maxAngle = 0;
    private double targetAngle = 0;
    private boolean scaling = false;
    /**
     * True from a handled tap's ACTION_DOWN until its ACTION_UP, so the rest of that touch is not
     * also read as a scroll.
     */
    private boolean tapConsumed = false;
    /**
     * Product of all scale factors since onScaleBegin reset it to 1.0.
     */
    private double scaleFactor = 1.0;

    PanoramaWidgetAngleBar angleBar = null;
    PanoramaWidgetCompass compass = null;
    PanoramaWidgetInfo info = null;
    PanoramaWidgetShift leftShift = null;
    PanoramaWidgetShift rightShift = null;

    boolean hasSelection = false;

    PointF touchPoint = new PointF(0, 0);
    int hitIndex = -1;
    float touchRadius = 2 * density;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;

    /**
     * Animation tuning: timerPeriod is milliseconds between steps, damping is the share of the
     * remaining gap covered per step, snapThreshold is the minimum gap in degrees needed to start,
     * settleThreshold stops the animation, maxSteps caps the steps, and idleDelay is the
     * milliseconds that must pass since lastTouchTime.
     */
    private long timerPeriod = 40;
    private double damping = 0.5;
    private double snapThreshold = 10.0;
    private double settleThreshold = 2.0;
    private int maxSteps = 5;
    private long idleDelay = 1000;
    /**
     * -9999 marks that no heading has been received yet.
     */
    private double targetHeading = -9999;
    private double currentHeading = -9999;

    private Timer timer = null;
    private HeadingAnimator animTask = null;
    private int stepCount = 0;
    private Date lastTouchTime = new Date();

    public PanoramaView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize(context);
    }

    /**
     * Wraps the target-minus-current gap into [-180, 180] so the animation turns the short way;
     * for example, target 10 and current 350 give -340, which becomes 20.
     */
    double getDiffHeading(){
        double diff = targetHeading-currentHeading;
        if(diff < -180){
            diff += 360;
        }
        if(180 < diff){
            diff -= 360;
        }
        return diff;
    }

    /**
     * Only the stop case is handled; passing true starts nothing.
     */
    void setAnimating(boolean animating){
        if(animating == false){
            stopAnimation();
        }
    }

    void clearSelection(){
        selectedIndex = -1;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning true makes the gesture detector report the down event as handled, so the touch
        // listener claims the touch and keeps receiving the moves that become scrolls.
        return true;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until the renderer holds a panorama bitmap.
        if(app != null && app.renderer != null && app.renderer.panoramaBitmap != null){
            drawPanorama(canvas);
            RectF frameRect = FileNames.makeRectF(0, 0, getWidth(), getHeight());
            // When less than one view width of panorama remains right of scrollX, each overlay is
            // drawn a second time one panorama width to the left, filling the gap with the wrapped
            // start. For example, with width 4000, scrollX 3500 and a 1000-pixel view, 500 < 1000,
            // so the second copies are drawn.
            if((float) (panoramaWidth - scrollX) < getWidth()) {
                app.renderer.drawAstroOverlay(this, canvas, paint, frameRect, scrollX, scrollY);
                app.renderer.drawAstroOverlay(this, canvas, paint, frameRect, -panoramaWidth + scrollX, scrollY);
                app.renderer.drawAzimuthScale(this, canvas, paint, frameRect, scrollX, scrollY);
                app.renderer.drawAzimuthScale(this, canvas, paint, frameRect, -panoramaWidth+scrollX, scrollY);
                app.renderer.drawLabels(this, canvas, paint, frameRect, scrollX, scrollY, selectedIndex, false);
                app.renderer.drawLabels(this, canvas, paint, frameRect, -panoramaWidth + scrollX, scrollY, selectedIndex, true);
                app.renderer.drawSelectedLabel(this, canvas, paint, selectedIndex, frameRect, scrollX, scrollY);
                app.renderer.drawSelectedLabel(this, canvas, paint, selectedIndex, frameRect, -panoramaWidth + scrollX, scrollY);
            }else{
                app.renderer.drawAstroOverlay(this, canvas, paint, frameRect, scrollX, scrollY);
                app.renderer.drawAzimuthScale(this, canvas, paint, frameRect, scrollX, scrollY);
                app.renderer.drawLabels(this, canvas, paint, frameRect, scrollX, scrollY, selectedIndex, false);
                app.renderer.drawSelectedLabel(this, canvas, paint, selectedIndex, frameRect, scrollX, scrollY);
            }
            needsDraw = false;
        }
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Multiplies in this event's factor so the angle follows the whole pinch. 2 - scaleFactor
        // narrows the angle as the fingers spread apart: in phase 1 with a horizontalFov of 120, a
        // factor of 1.5 gives 0.5 × 120 = 60.
        scaleFactor *= scaleGestureDetector.getScaleFactor();
        double angle = 2.0 - scaleFactor;
        if(angle < 0){
            angle = 0;
        }

        maxAngle = app.renderer.getAspectRatio();
        targetAngle = 0;
        if(app.renderer.phase == 0){
            targetAngle = angle * maxAngle;
        }else{
            targetAngle = angle * app.renderer.viewSettings.horizontalFov;
        }

        // Clamps the result to [30, maxAngle], with the maximum checked first.
        if(maxAngle <= targetAngle){
            targetAngle = maxAngle;
        }else if(targetAngle < 30){
            targetAngle = 30;
        }
        Log.d("debug", "Angle:" + targetAngle);
        angleBar.setAngle(targetAngle);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Blocks the touch listener from sending events to tap and scroll handling until
        // onScaleEnd clears it. scaleFactor is reset below so each pinch starts from the current
        // view.
        scaling = true;

        // Setup angle bar
        angleBar.setRange(app.renderer.viewSettings.heading,
                app.renderer.viewSettings.horizontalFov,
                app.renderer.panoWidth,
                scrollX,
                app.renderer.phase);

        angleBar.setBarVisible(true);
        scaleFactor = 1.0;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        // In phase 0 a new step is applied only when it is narrower than maxAngle. In other
        // phases, reaching maxAngle calls stop, and any other changed angle is applied but
        // restored to the old step when isActive returns false.
        angleBar.setBarVisible(false);
        if(app.renderer.phase == 0){
            if(targetAngle < maxAngle){
                app.renderer.stepDegrees = targetAngle;
                listener.isActive();
            }
        }else{
            if(targetAngle == maxAngle){
                listener.stop();
            }else if(app.renderer.stepDegrees != targetAngle) {
                double angle = app.renderer.stepDegrees;
                app.renderer.stepDegrees = targetAngle;
                if (!listener.isActive()) {
                    app.renderer.stepDegrees = angle;
                }
            }
        }

        scaling = false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float dx, float dy) {
        // The detector's dx is the previous position minus the current one, so dragging left
        // increases scrollX.
        scrollX += dx;
        if(app.renderer.phase == 0){
            // Wraps by a single add or subtract, which keeps scrollX in [0, panoramaWidth) while
            // one step moves less than a panorama width.
            if(scrollX < 0){
                scrollX += panoramaWidth;
            }else if(panoramaWidth <= scrollX){
                scrollX -= panoramaWidth;
            }

            leftShift.setPanelVisible(false);
            rightShift.setPanelVisible(false);
        }else{
            // Clamps to [0, panoramaWidth - view width] and shows the left or right shift panel
            // only when an edge is reached.
            if(scrollX < 0){
                scrollX = 0;
                leftShift.setPanelVisible(true);
                rightShift.setPanelVisible(false);
            }else if(panoramaWidth - getWidth() < scrollX){
                scrollX = panoramaWidth - getWidth();
                leftShift.setPanelVisible(false);
                rightShift.setPanelVisible(true);
            }else if(scrollX == 0){
                leftShift.setPanelVisible(true);
                rightShift.setPanelVisible(false);
            }else if(scrollX == panoramaWidth - getWidth()){
                leftShift.setPanelVisible(false);
                rightShift.setPanelVisible(true);
            }else{
                leftShift.setPanelVisible(false);
                rightShift.setPanelVisible(false);
            }
        }

        scrollY += dy;
        if(scrollY < 0){
            scrollY = 0;
        }else if(panoramaHeight - getHeight() <= scrollY){
            scrollY = panoramaHeight - getHeight();
        }
        // Maps the view's centre pixel to a compass heading. For example, with horizontalFov 360,
        // heading 180, panoramaWidth 3600, a 1000-pixel view and scrollX 0: 360 × 500 / 3600 = 50,
        // then 50 + 180 - 180 = 50.
        double angle = app.renderer.viewSettings.horizontalFov * (scrollX + getWidth() / 2.0) / panoramaWidth;
        angle = angle + app.renderer.viewSettings.heading - app.renderer.viewSettings.horizontalFov / 2.0;
        if(angle < 0){
            angle += 360;
        }
        heading = angle;
        compass.setAngles(0, heading * Math.PI / 180.0);
        updateSelectedIndex();
        invalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    void drawPanorama(Canvas canvas){
        if(panoramaBitmap != null){
            // boundX is how much of the panorama lies right of the view's left edge.
            double boundX = panoramaWidth - scrollX;
            double boundWidth = getWidth();
            // The whole bitmap is scaled into a panoramaWidth by panoramaHeight destination, so
            // the bitmap size and the scene size can differ.
            Rect srcRect = FileNames.makeRect(0, 0, panoramaBitmap.getWidth(), panoramaBitmap.getHeight());
            RectF bounds;
            if(boundX < boundWidth){
                // Draw the main part
                bounds = FileNames.makeRectF((float) -scrollX, (float) -scrollY, (float) panoramaWidth, (float) panoramaHeight);
                canvas.drawBitmap(panoramaBitmap, srcRect, bounds, paint);

                // Draw the wrapped part
                bounds = FileNames.makeRectF((float) (panoramaWidth - scrollX), (float) -scrollY, (float) panoramaWidth, (float) panoramaHeight);
                canvas.drawBitmap(panoramaBitmap, srcRect, bounds, paint);
            }else{
                // Draw the main part
                bounds = FileNames.makeRectF((float) -scrollX, (float) -scrollY, (float) panoramaWidth, (float) panoramaHeight);
                canvas.drawBitmap(panoramaBitmap, srcRect, bounds, paint);
            }
        }
    }

    public boolean handleTap(PointF point){
        if(app.renderer == null){
            return false;
        }
        // Hit-tests the markers and passes the current selection to the renderer.
        hitIndex = app.renderer.findMarkerAt(point.x, point.y, selectedIndex);
        if(hitIndex != -1){
            hasSelection = false;

            // Bounds checks here and below keep stale indices from reaching the lists.
            if(hitIndex < 0 || app.renderer.markers.size() <= hitIndex){
                return false;
            }
            int index = app.renderer.markers.get(hitIndex).index;
            // The marker's zoom field picks the callback: 0 calls onPoint and 1 calls onUpdate.
            // The first argument (0 or 1) tells the listener which source mode was used.
            int markerType = app.renderer.markers.get(hitIndex).zoom;
            // Only source mode 0 returns true and consumes the touch. In the other mode the
            // listener is notified, but false is returned, so the touch still goes on to gesture
            // handling.
            if(app.renderer.sourceMode == 0){
                if(0 == markerType){
                    if(0 <= index && index < app.nameDatabase.places.size()){
                        listener.onPoint(0, index, app.renderer.markers.get(hitIndex).style.depth);
                        return true;
                    }
                }else if(1 == markerType){
                    if(0 <= index && index < app.waypointStore.waypoints.size()){
                        listener.onUpdate(0, index, app.renderer.markers.get(hitIndex).style.depth);
                        return true;
                    }
                }

            }else{
                if(0 == markerType){
                    if(0 <= index && index < app.panoramas.landmarks.size()){
                        listener.onPoint(1, index, app.renderer.markers.get(hitIndex).style.depth);
                    }
                }else if(1 == markerType){
                    if(0 <= index && index < app.panoramas.celestials.size()){
                        listener.onUpdate(1, index, app.renderer.markers.get(hitIndex).style.depth);
                    }
                }
            }
        }
        return false;
    }

    void initialize(Context context) {
        // Initialize the paint and the gesture detectors
        paint = new Paint();
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After a consumed tap, events are swallowed until ACTION_UP clears the flag.
                v.performClick();
                if(tapConsumed) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        tapConsumed = false;
                    }
                    return true;
                }

                // Tap and scroll handling apply only to single-pointer touches outside a pinch.
                // Everything else, and anything the gesture detector rejects, goes to the scale
                // detector.
                if (scaling == false && 1 == event.getPointerCount()) {
                    // Handle tap selection for simple touches
                    if(event.getPointerCount() == 1 &&
                            event.getAction() == MotionEvent.ACTION_DOWN &&
                            handleTap(new PointF(event.getX(), event.getY()))){
                        tapConsumed = true;
                        return true;
                    }

                    if(gestureDetector.onTouchEvent(event)){
                        return true;
                    }
                }
                return scaleDetector.onTouchEvent(event);
            }
        });
    }

    void syncWithScene(){
        // Copies the renderer's panorama size, which the scroll clamps, the wrapping and the
        // heading formula all read.
        panoramaWidth = app.renderer.panoWidth;
        panoramaHeight = app.renderer.panoHeight;
        contentWidth = app.renderer.scaledWidth;
        contentHeight = app.renderer.scaledHeight;
        double angle = app.renderer.viewSettings.horizontalFov * (scrollX + getWidth() / 2.0) / panoramaWidth;
        angle = angle + app.renderer.viewSettings.heading - app.renderer.viewSettings.horizontalFov / 2.0;
        if(angle < 0){
            angle += 360;
        }
        heading = angle;
        // Centres vertically; for example, panoramaHeight 1200 in an 800-pixel view gives scrollY
        // 200.
        scrollY = (panoramaHeight - getHeight()) / 2.0;
        compass.setAngles(0, heading * Math.PI / 180.0);
    }

    void setCompassImage(boolean enabled) {
        if(compass != null) {
            compass.setCompassImage(enabled);
        }
    }

    void setListener(LocationObserver newListener) {
        listener = newListener;
    }

    void updateSelectedIndex(){
        // Looks for a marker near the view's horizontal centre in panorama coordinates. If none is
        // found and the wrap is visible, it retries one panorama width over. When both lookups
        // fail, the previous selection stays.
        float gapWidth = getWidth() / 2.0f;
        if(app.renderer != null) {
            int index = app.renderer.findMarkerNear(gapWidth + (float)scrollX, -1);
            if(index == -1) {
                if ((float) (panoramaWidth - scrollX) < getWidth()) {
                    index = app.renderer.findMarkerNear(gapWidth + (float) (-panoramaWidth + scrollX), -1);
                    if(index != -1){
                        selectedIndex = index;
                    }
                }
            }else{
                selectedIndex = index;
            }
        }
    }

    void startAnimation(){
        // Start timer to adjust panorama view
        boolean needsTimer = (timer == null);
        double diff = getDiffHeading();
        // Starts only when no timer is running, the gap exceeds snapThreshold (10°) and more than
        // idleDelay (1000 ms) has passed since lastTouchTime. The first step then runs immediately
        // and later steps every 40 ms.
        if(needsTimer && snapThreshold < Math.abs(diff)){
            Date current = new Date();
            long elapsed = current.getTime() - lastTouchTime.getTime();
            if(idleDelay < elapsed){
                timer = new Timer();
                animTask = new HeadingAnimator();
                timer.schedule(animTask, 0, timerPeriod);
                stepCount = 0;
            }
        }
    }

    void stopAnimation(){
        if(timer != null){
            // Clears the field so that startAnimation can create a new timer.
            timer.cancel();
            timer = null;
        }
    }

    void setTargetHeading(double heading){
        targetHeading = heading;
        // The first call seeds currentHeading with the target, so the gap is 0 and nothing
        // animates until a later target differs by more than 10°.
        if(currentHeading == -9999){
            currentHeading = heading;
        }
        startAnimation();
    }

    void refreshPanorama(){
        // Update panorama bitmap
        if(app.renderer != null) {
            panoramaBitmap = app.renderer.getPanoramaBitmap();
        }else{
            return;
        }

        // Update the visibility of the shift buttons
        if(app.renderer.phase != 0){
            if(scrollX == 0){
                leftShift.setPanelVisible(true);
            }else if(scrollX != panoramaWidth - getWidth()){
                leftShift.setPanelVisible(false);
            }else{
                leftShift.setPanelVisible(false);
                rightShift.setPanelVisible(true);
                return;
            }
        }else{
            leftShift.setPanelVisible(false);
        }
        rightShift.setPanelVisible(false);
    }

    void setNeedsDraw(boolean enabled){
        // invalidate schedules onDraw on the UI thread.
        needsDraw = enabled;
        invalidate();
    }

    /**
     * Runs on the Timer's thread but posts each step to the main looper, because it changes view
     * state and compass state. Each step moves currentHeading by half the remaining gap; 40°
     * becomes 20, 10, 5, 2.5 and 1.25, and the step after that stops at the 2° settle threshold.
     * At most six steps run, for stepCount 0 through 5.
     */
    class HeadingAnimator extends TimerTask {
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if(maxSteps < stepCount){
                        stopAnimation();
                        return;
                    }
                    double diff = getDiffHeading();
                    if(Math.abs(diff) <= settleThreshold){
                        stopAnimation();
                        return;
                    }
                    currentHeading += diff * damping;
                    if(360 <= currentHeading){
                        currentHeading -= 360;
                    }
                    if(currentHeading < 0){
                        currentHeading += 360;
                    }

                    // Simplifies to panoramaWidth × currentHeading / 360 - viewWidth / 2 -
                    // panoramaWidth / 2, which centres the view on the heading's pixel offset by
                    // half a panorama. For example, with width 3600, a 1000-pixel view and heading
                    // 90: 900 - 500 - 1800 = -1400, which wraps to 2200.
                    scrollX = panoramaWidth * (currentHeading - getWidth() / 2.0 * 360.0 / panoramaWidth) / 360.0 - panoramaWidth / 2.0;
                    if(scrollX < 0){
                        scrollX += panoramaWidth;
                    }else if(panoramaWidth <= scrollX){
                        scrollX -= panoramaWidth;
                    }
                    double angle = app.renderer.viewSettings.horizontalFov * (scrollX + getWidth() / 2.0) / panoramaWidth;
                    angle = angle + app.renderer.viewSettings.heading - app.renderer.viewSettings.horizontalFov / 2.0;
                    if(angle < 0){
                        angle += 360;
                    }
                    heading = angle;
                    compass.setAngles(0, heading * Math.PI / 180.0);
                    updateSelectedIndex();
                    setNeedsDraw(true);
                    ++stepCount;
                }
            });
        }
    }
}
