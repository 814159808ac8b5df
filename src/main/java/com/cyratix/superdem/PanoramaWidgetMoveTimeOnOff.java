/*
 * A press-and-hold button that sends time steps through TimeStepListener.onSelect: +60 when mode
 * is 0, -60 otherwise. A short tap sends one step on release. Holding sends a step after
 * initialDelay, then one every repeatInterval, until release or cancel. Timer callbacks run on
 * timer threads and post their work to the main looper, where the press state, timers and listener
 * are used. checkIntersect and checkTopVisible compare the view's screen rectangle with another
 * rectangle and hide the whole view when it overlaps or reaches above that rectangle's bottom.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PanoramaWidgetMoveTimeOnOff extends FrameLayout {
    Paint paint;

    private TimeStepListener listener = null;

    boolean visible = true;
    /**
     * checkIntersect sets rectVisible and checkTopVisible sets topVisible. While either is true,
     * applyVisibility hides this view whatever visible says.
     */
    boolean rectVisible = false;
    boolean topVisible = false;
    float density = getResources().getDisplayMetrics().density;
    SuperDemApplication app = null;
    /**
     * Mode 0 shows the left bitmaps and steps +60. Any other value shows the right bitmaps and
     * steps -60.
     */
    int mode = 0;
    float touchSlop = density * 2;
    /**
     * Example: holding for 800 ms gives a step near 500 ms and repeats near 600, 700 and 800 ms.
     * On release repeatCount is nonzero, so no extra step is sent.
     */
    long initialDelay = 500; // ms
    long repeatInterval = 100; // ms

    ImageView image = null;
    Bitmap pressLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rewindpress);
    Bitmap idleLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rewindidle);
    Bitmap pressRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.forwardpress);
    Bitmap idleRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.forwardidle);
    private boolean pressed = false;
    private PointF touchDownPoint = new PointF();
    private Date pressTime = new Date();
    private Timer holdTimer = null;
    /**
     * Holds the InitialHoldTask of the current press. A runnable posted by an earlier task can
     * compare itself against it and stop.
     */
    private InitialHoldTask initialTask = null;
    private Timer repeatTimer = null;
    private RepeatTask repeatTask = null;
    /**
     * Counts the steps the timers sent during the current press. onRelease adds its single step
     * only when this is still 0.
     */
    private int repeatCount = 0;

    public PanoramaWidgetMoveTimeOnOff(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    /**
     * Runs on the Timer thread. Cancelling this task on the first run makes the periodic schedule
     * fire only once. Cancelling holdTimer, the step and the start of the repeat timer are posted
     * to the main looper, because the listener, views and timer fields belong to the UI thread.
     */
    class InitialHoldTask extends TimerTask {
        @Override
        public void run() {
            cancel();
            // The posted runnable first checks pressed and the initialTask identity. A post that
            // arrives after release, or after a newer press replaced initialTask, therefore does
            // nothing.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Execute in the UI thread
                    if (!pressed || initialTask != InitialHoldTask.this) return;
                    if (holdTimer != null) {
                        holdTimer.cancel();
                        holdTimer = null;
                    }
                    // Counting this step keeps onRelease from sending another.
                    repeatCount++;
                    int selectedDelta;
                    if (mode == 0) {
                        selectedDelta = 60;
                    } else {
                        selectedDelta = -60;
                    }
                    listener.onSelect(selectedDelta);

                    // Start the repeat timer task
                    repeatTimer = new Timer();
                    repeatTask = new RepeatTask();
                    // The first repeat comes one repeatInterval after this initial step, then one
                    // every repeatInterval.
                    repeatTimer.schedule(repeatTask, repeatInterval, repeatInterval);
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    class RepeatTask extends TimerTask {
        @Override
        public void run() {
            // Each tick posts one step to the main looper and counts it in repeatCount.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Execute in the UI thread
                    repeatCount++;
                    int selectedDelta;
                    if (mode == 0) {
                        selectedDelta = 60;
                    } else {
                        selectedDelta = -60;
                    }
                    listener.onSelect(selectedDelta);
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * Cancelling a Timer discards its scheduled tasks. A run already posted to the looper is not
     * removed here.
     */
    void stopHold() {
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    void initViews(Context context) {
        paint = new Paint();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.panoramawidgetmovetimeonoff_layout, this);

        image = (ImageView) view.findViewById(R.id.panoramawidgetmovetimeImage);
        image.setImageBitmap(idleLeftBitmap);

        int visibilityValue = View.INVISIBLE;
        if (visible) visibilityValue = View.VISIBLE;
        image.setVisibility(visibilityValue);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // performClick runs for every touch event, including moves and cancels.
                view.performClick();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return onPress(motionEvent.getX(), motionEvent.getY());
                    case MotionEvent.ACTION_UP:
                        return onRelease(motionEvent.getX(), motionEvent.getY());
                    // Movement neither stops nor restarts the hold.
                    case MotionEvent.ACTION_MOVE:
                        return false;
                    // A cancel ends the press with no step, even when repeatCount is 0, and
                    // restores the idle image.
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        stopHold();
                        updateImage();
                        return true;
                }
                // Any other action is reported as consumed.
                return true;
            }
        });
    }

    boolean checkTopVisible(Rect rect) {
        // The flag is reset first, so a failed global-rect query leaves it false and visibility
        // follows visible.
        topVisible = false;

        Rect br = new Rect();
        Point ep = new Point();
        boolean isVisible = getGlobalVisibleRect(br, ep);
        if (isVisible == false) {
            applyVisibility(visible);
            return topVisible;
        }

        // Screen y grows downward, so this is true when the view's top is at or above the
        // rectangle's bottom, e.g. top 300 with bottom 320 sets topVisible and hides the view.
        if (br.top <= rect.bottom) topVisible = true;
        applyVisibility(visible);
        return topVisible;
    }

    boolean checkIntersect(Rect rect) {
        // While visible is false, the last result is returned and nothing is recomputed.
        if (visible == false) return rectVisible;

        rectVisible = false;
        Rect theRect = new Rect();
        Point theOffset = new Point();
        // This local shadows the field, so this.visible is used below to mean the field.
        boolean visible = this.getGlobalVisibleRect(theRect, theOffset);
        if (visible == false) {
            applyVisibility(this.visible);
            return rectVisible;
        }

        boolean ri = Rect.intersects(theRect, rect);
        if (ri) {
            rectVisible = true;
            applyVisibility(this.visible);
            return rectVisible;
        } else {
            applyVisibility(this.visible);
            return rectVisible;
        }
    }

    void updateImage() {
        if (mode == 0) {
            image.setImageBitmap(idleLeftBitmap);
        } else {
            image.setImageBitmap(idleRightBitmap);
        }
    }

    void applyVisibility(boolean isVisible) {
        this.visible = isVisible;
        // An overlap wins: the whole view goes INVISIBLE and the image's own visibility is left
        // unchanged, though the new visible value is still stored.
        if ((rectVisible) || (topVisible)) {
            this.setVisibility(View.INVISIBLE);
            return;
        }

        if (image != null) {
            if (isVisible) {
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.INVISIBLE);
            }
        }
        if (this.visible) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    boolean onPress(float x, float y) {
        // A second down while pressed is ignored, so only one hold timer exists per press.
        if (pressed) return false;
        stopHold();
        if (mode == 0) {
            image.setImageBitmap(pressLeftBitmap);
        } else {
            image.setImageBitmap(pressRightBitmap);
        }
        pressed = true;
        touchDownPoint = new PointF(x, y);
        repeatCount = 0;
        holdTimer = new Timer();
        initialTask = new InitialHoldTask();
        // The schedule is periodic, but InitialHoldTask cancels itself on its first run, so it
        // fires once after initialDelay.
        holdTimer.schedule(initialTask, initialDelay, initialDelay);
        pressTime = new Date();
        return true;
    }

    boolean onRelease(float x, float y) {
        if (pressed == false) return false;
        // Restores the idle bitmap for the current mode.
        updateImage();
        stopHold();
        pressed = false;
        // A tap released before the initial delay produces exactly one step here.
        if (repeatCount == 0) {
            int selectedDelta;
            if (mode == 0) {
                selectedDelta = 60;
            } else {
                selectedDelta = -60;
            }
            // The listener is called without a null check, so setListener must have run before a
            // release.
            listener.onSelect(selectedDelta);
        }
        return true;
    }

    void setListener (TimeStepListener listener) {
        this.listener = listener;
    }
} // End Of Class
