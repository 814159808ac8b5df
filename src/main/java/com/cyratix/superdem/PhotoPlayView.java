/*
 * A full-screen photo viewer that draws one bitmap in any of nine orientation styles, with a date
 * caption, a compass overlay and pinch, drag and double-tap zoom. showPhoto stores the bitmap and
 * options, formats the date, plays an entrance animation and wires the overlay buttons; outside
 * vertical mode it also starts a Timer whose AutoHideTask posts to the main thread to hide the
 * view and call onDismiss. The touch listener installed by loadAnimations writes the scale and
 * offset fields that onDraw reads, and on a swipe it steps, dismisses or hides through the
 * listener and scheduleHide. setListener, the four button fields and compassView must be set
 * before showPhoto and before any touch, because those paths use them without null checks.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoPlayView extends View
{
    /**
     * An ACTION_DOWN that comes within this many milliseconds of the last recorded tap is treated
     * as a double tap.
     */
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    private SizeCallback listener = null;
    private Context context = null;
    private SuperDemApplication app = null;
    /**
     * Only a single tap updates this, so a third quick tap is measured from the first one and
     * toggles the zoom again.
     */
    private long lastTapTime = 0;

    Bitmap bitmap = null;
    String dateText = "";
    /**
     * Orientation code from 0 to 8 read by drawPhoto. Any other value leaves the canvas
     * untransformed and draws into an empty rectangle.
     */
    int style = 0;
    /**
     * A negative value means no heading: the compass stays hidden and is not rotated.
     */
    double heading = -9999.0;
    double bearingOffset = 0;
    ImageButton infoButton = null;
    ImageButton prevButton = null;
    ImageButton nextButton = null;
    ImageButton closeButton = null;
    ImageView compassView = null;
    /**
     * Called when the view hides through the vertical swipe up, AutoHideTask or hideAndNotify. Its
     * return value is ignored.
     */
    ValueProvider<Boolean> onDismiss = null;

    /**
     * At most one timer is live, because showPhoto and scheduleHide each cancel the previous timer
     * before they create a new one.
     */
    private Timer timer = null;
    private AutoHideTask hideTask = null;
    private Paint paint = null;
    /**
     * The fitted photo rectangle in unrotated view coordinates, returned by drawPhoto. onDraw
     * places the date caption and the compass margin from it.
     */
    private RectF photoRect = null;
    private float density = 1.0f;
    private float textSizeDp = 28.0f;
    private PointF lastTouchPoint = new PointF();
    private Animation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
    private Animation inAnim = null;
    private Animation outAnim = null;
    private Animation slideInAnim = null;
    private Animation slideOutAnim = null;
    private Animation leftSlideInAnim = null;
    private Animation leftSlideOutAnim = null;
    /**
     * Set by scheduleHide so that onDraw paints nothing while the exit animation runs. showPhoto
     * clears it.
     */
    private boolean hidden = false;
    /**
     * Remembers the entrance animation type so that AutoHideTask can play the matching slide-out.
     */
    private int animType = 0;
    /**
     * Switches between the vertical gestures (swipe up to dismiss, sideways to step) and the
     * non-vertical ones (swipe up to hide), and turns off the auto-hide timer.
     */
    private boolean vertical = false;

    /**
     * Written by setStyle. 0 keeps the overlay buttons out of setViewVisibility, 1 and 3 force the
     * zoomable drawing path, and the value is passed back in every listener callback.
     */
    private int index = 0;

    public PhotoPlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    void init(Context context)
    {
        this.context = context;
        if(isInEditMode() == false)
            this.app = (SuperDemApplication)((Activity)context).getApplication();
        paint = new Paint();
        loadAnimations();
    }


    private boolean dragging = false;
    private float pinchStartDistance = 1;

    private float offsetX = 0;
    private float offsetY = 0;
    private float scale = 1;
    private float scaleY = 1;

    /**
     * Scale and pan at the end of the previous gesture; the next drag or pinch adds to these. A
     * savedScale of 0 means no gesture has been saved since the last reset, so the next pinch uses
     * the raw finger ratio.
     */
    private float savedScale = 0;
    private float savedOffsetX = 0;
    private float savedOffsetY = 0;

    /**
     * Needs at least two pointers in the event and averages the first two.
     */
    private void pointerMidpoint(PointF point, MotionEvent e)
    {
        float x = (e.getX(0) + e.getX(1)) / 2;
        float y = (e.getY(0) + e.getY(1)) / 2;
        point.set(x, y);
    }

    /**
     * Straight-line distance between pointers 0 and 1. For example, (0,0) and (30,40) give 50.
     */
    private float pointerSpacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * MODE_DRAG pans the zoomed photo and MODE_ZOOM pinch-scales it. MODE_NONE leaves the gesture
     * to the swipe checks on ACTION_UP.
     */
    private final int MODE_NONE = 0;
    private final int MODE_DRAG = 1;
    private final int MODE_ZOOM = 2;
    private int touchState = MODE_NONE;
    private PointF touchStart = new PointF();
    private PointF pinchCenter = new PointF();

    private Date date = new Date();
    private long refreshIntervalMs = 1000;

    /**
     * Besides loading the six animations, this reads the screen density used for text and margins
     * and installs the only touch listener. init calls it once from the constructor.
     */
    void loadAnimations()
    {
        density = this.getResources().getDisplayMetrics().density;
        inAnim = AnimationUtils.loadAnimation(context, R.anim.photoplayview_in_anim);
        outAnim = AnimationUtils.loadAnimation(context, R.anim.photoplayview_out_anim);
        slideInAnim = AnimationUtils.loadAnimation(context, R.anim.photoplayview_slidein_anim);
        slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.photoplayview_slideout_anim);
        leftSlideInAnim = AnimationUtils.loadAnimation(context, R.anim.photoplayview_leftslidein);
        leftSlideOutAnim = AnimationUtils.loadAnimation(context, R.anim.photoplayview_leftslideout);

        this.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                event.getPointerId(event.getActionIndex());
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        long now = System.currentTimeMillis();
                        long tapInterval = now - lastTapTime;
                        // A double tap toggles between 5x zoom, which is the pinch maximum, and
                        // the fitted view. The offsets stay 0 when zooming in, so the zoom centres
                        // on the view.
                        if(tapInterval <= doubleTapTimeout)
                        {
                            // double tap toggles between 5x zoom and the fitted view
                            touchState = MODE_NONE;

                            if(scale == 1 && scaleY == 1 && offsetX == 0 && offsetY == 0)
                            {
                                scale = 5;
                                scaleY = 5;
                            }
                            else
                            {
                                scale = 1;
                                scaleY = 1;
                                offsetX = 0;
                                offsetY = 0;
                            }

                            invalidate();
                            // Saving the toggled state makes the next drag or pinch continue from
                            // it instead of jumping back.
                            savedScale = scale;
                            savedOffsetX = offsetX;
                            savedOffsetY = offsetY;
                        }
                        else
                        {
                            // A single tap records its time. Drag mode starts only when the photo
                            // is already zoomed or panned; at the fitted view the gesture stays
                            // free for swipe detection.
                            lastTapTime = now;
                            if(scale != 1 || scaleY != 1 || offsetX != 0 || offsetY != 0)
                            {
                                touchState = MODE_DRAG;
                                touchStart.x = event.getX(0);
                                touchStart.y = event.getY(0);
                            }
                            // Start point for the swipe distances measured on ACTION_UP.
                            lastTouchPoint = new PointF(event.getX(), event.getY());
                        }
                    }
                    break;

                    case MotionEvent.ACTION_POINTER_1_UP:
                        // When a second finger lifts, the pinch ends and the remaining finger
                        // keeps panning, so the later ACTION_UP is not read as a swipe.
                        touchState = MODE_DRAG;

                        break;

                    case MotionEvent.ACTION_UP:
                    {
                        // Every gesture end stores the current zoom and pan, so the next gesture
                        // builds on them.
                        savedScale = scale;
                        savedOffsetX = offsetX;
                        savedOffsetY = offsetY;
                        if(touchState == MODE_DRAG)
                        {
                            lastTouchPoint = new PointF(event.getX(), event.getY());
                            touchState = MODE_NONE;
                        }
                        else
                        {
                            dragging = false;
                            float x = event.getX();
                            float y = event.getY();

                            if(touchState != MODE_ZOOM)
                            {
                                // Vertical mode. An upward swipe of more than 150 px that is
                                // mostly vertical dismisses the view: from (500,900) to (480,700)
                                // gives dy 200 against dx 20. A mostly horizontal move of more
                                // than 50 px steps the photo: moving left from x 600 to 500 asks
                                // for the next one (+1), and moving right asks for the previous
                                // one (-1).
                                if (vertical == true)
                                {
                                    float dy = lastTouchPoint.y - y;
                                    float dx = lastTouchPoint.x - x;
                                    float absY = Math.abs(dy);
                                    float absX = Math.abs(dx);
                                    if (dy > 150 && absY > absX)
                                    {
                                        startAnimation(outAnim);
                                        resetZoom();
                                        if (onDismiss != null)
                                        {
                                            // The 200 ms delay lets the out animation play before
                                            // onDismiss runs. The inner post makes sure the
                                            // callback runs on the main looper.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onDismiss.get();
                                                        }
                                                    });
                                                }
                                            }, 200);
                                        }
                                    } else if ((lastTouchPoint.x - x) > 50 && Math.abs(lastTouchPoint.y - y) < Math.abs(lastTouchPoint.x - x)) {
                                        resetZoom();
                                        // Requires setListener to have been called; a null
                                        // listener throws here.
                                        listener.onPhotoStep(1, index);
                                    } else if ((lastTouchPoint.x - x) < -50 && Math.abs(lastTouchPoint.y - y) < Math.abs(lastTouchPoint.x - x)) {
                                        resetZoom();
                                        listener.onPhotoStep(-1, index);
                                    }
                                }
                                else
                                {
                                    // Outside vertical mode, an upward swipe of more than 100 px
                                    // hides the photo early through scheduleHide.
                                    if ((lastTouchPoint.y - y) > 100) {
                                        resetZoom();
                                        scheduleHide();
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        dragging = false;
                        // A pinch starts only when the fingers are more than 5 px apart, which
                        // keeps the later ratio newDist / pinchStartDistance from blowing up.
                        pinchStartDistance = pointerSpacing(event);
                        if (pinchStartDistance > 5f) {
                            touchStart.x = event.getX(0);
                            touchStart.y = event.getY(0);
                            touchState = MODE_ZOOM;
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE:
                    {
                        if (touchState == MODE_DRAG)
                        {
                            // The offset is the finger's movement since touchStart plus the saved
                            // offset, clamped to half the scaled view size. With width 1080 and
                            // scale 2, offsetX stays within ±1080.
                            offsetX = (event.getX(0) - touchStart.x) + savedOffsetX;
                            offsetY = (event.getY(0) - touchStart.y) + savedOffsetY;
                            float ww = getWidth() * scale;
                            float hh = getHeight() * scale;

                            if(offsetX > ww / 2)
                                offsetX = ww / 2;
                            if(offsetX < -ww / 2)
                                offsetX = -ww / 2;
                            if(offsetY > hh / 2)
                                offsetY = hh / 2;
                            if(offsetY < -hh / 2)
                                offsetY = -hh / 2;
                        }
                        else if (touchState == MODE_ZOOM)
                        {
                            float newDist = pointerSpacing(event);
                            if (newDist > 5f)
                            {
                                // The zoom is the finger-spacing ratio times the previous
                                // gesture's scale, clamped to 1–5. Spacing that goes from 200 to
                                // 300 gives 1.5; with savedScale 2 the result is 3.
                                float theScale = newDist / pinchStartDistance;
                                pointerMidpoint(pinchCenter, event);
                                if(savedScale != 0)
                                    theScale *= savedScale;

                                if(theScale < 1)
                                    theScale = 1;

                                if(theScale > 5)
                                    theScale = 5;

                                scale = theScale;
                                scaleY = theScale;
                                // The first finger also pans during a pinch, with the same
                                // clamping as a drag.
                                offsetX = (event.getX(0) - touchStart.x) + savedOffsetX;
                                offsetY = (event.getY(0) - touchStart.y) + savedOffsetY;
                                float ww = getWidth() * theScale;
                                float hh = getHeight() * theScale;

                                if(offsetX > ww / 2)
                                    offsetX = ww / 2;
                                if(offsetX < -ww / 2)
                                    offsetX = -ww / 2;
                                if(offsetY > hh / 2)
                                    offsetY = hh / 2;
                                if(offsetY < -hh / 2)
                                    offsetY = -hh / 2;
                            }
                        }
                        invalidate();
                    }
                    break;
                }
                // Returning true consumes every event, so this view keeps receiving the later MOVE
                // and UP events of the gesture.
                return true;
            }
        });
    }

    /**
     * Clears both the live and the saved zoom state. savedScale returns to 0, so the next pinch
     * starts from the raw finger ratio.
     */
    void resetZoom()
    {
        offsetX = 0;
        offsetY = 0;
        scale = 1;
        scaleY = 1;
        savedScale = 0;
        savedOffsetX = 0;
        savedOffsetY = 0;
    }

    /**
     * Fits the image into the view while keeping its aspect ratio. It first scales to full width;
     * if that is too tall, it scales to full height and centres horizontally. Example: 4000x3000
     * in 1080x1920 gives xScale 0.27 and h 810, centred vertically with top 555. 3000x4000 in
     * 1080x1080 gives h 1440, which is too tall, so yScale 0.27 and w 810 with left 135.
     */
    RectF computeFitRect(float naturalWidth, float naturalHeight, float viewWidth, float viewHeight)
    {
        float xScale = viewWidth * 1.0f / naturalWidth;
        float h = naturalHeight * xScale;
        RectF r = new RectF();
        if(h > viewHeight)
        {
            float yScale = viewHeight * 1.0f / naturalHeight;
            float w = naturalWidth * yScale;
            r = FileNames.makeRectF(viewWidth / 2 - w / 2, 0, w, viewHeight);
        }
        else
        {
            r = FileNames.makeRectF(0, viewHeight / 2 - h /2, viewWidth, h);
        }
        return r;
    }

    /**
     * Applies the canvas transform for style, draws the bitmap into r and returns invR, the fitted
     * rectangle as it appears on screen in view coordinates. Styles 5 to 8 fit r into a
     * height-by-width space because the 90 and 270 degree rotations swap the axes. The transforms
     * stay on the canvas passed in, so callers wrap this call in save and restore.
     */
    RectF drawPhoto(Canvas canvas, Bitmap bitmap)
    {
        RectF r = new RectF();
        RectF invR = new RectF();

        switch (style)
        {
            case 0: // normal
            case 1:
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                invR = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                break;
            case 2: // flip vertical
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                invR = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
                break;
            case 3: // rotate 180
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                invR = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                canvas.rotate(180, getWidth() / 2, getHeight() / 2);
                break;
            case 4: // mirror
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                invR = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
                canvas.scale(-1, 1, getWidth() / 2, getHeight() / 2);
                break;
            case 5: // flip and rotate 270
            {
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getHeight(), getWidth());
                invR = computeFitRect(bitmap.getHeight(), bitmap.getWidth(), getWidth(), getHeight());
                // pivotShift moves the pivot so that the rectangle's centre lands on the view
                // centre. Example, case 6: with a 1080x1920 view, pivotShift is 420; a 4000x3000
                // bitmap gives r of 1440x1080 at left 240 with centre (960,540). Rotating 90
                // degrees about (540,540) moves that centre to (540,960), the view centre.
                float pivotShift = (getHeight() - getWidth()) / 2;
                canvas.scale(1, -1, r.left + r.width() / 2 - pivotShift, r.top + r.height() / 2);
                canvas.rotate(270, r.left + r.width() / 2 - pivotShift, r.top + r.height() / 2);
            }
            break;
            case 6: // 90 rotate
            {
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getHeight(), getWidth());
                invR = computeFitRect(bitmap.getHeight(), bitmap.getWidth(), getWidth(), getHeight());
                float pivotShift = (getHeight() - getWidth()) / 2;
                canvas.rotate(90, r.left + r.width() / 2 - pivotShift, r.top + r.height() / 2);
            }
            break;
            case 7: // flip and rotate 90
            {
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getHeight(), getWidth());
                invR = computeFitRect(bitmap.getHeight(), bitmap.getWidth(), getWidth(), getHeight());
                float pivotShift = (getHeight() - getWidth()) / 2;
                canvas.scale(1, -1, getWidth() / 2, getHeight() / 2);
                canvas.rotate(90, r.left + r.width() / 2 - pivotShift, r.top + r.height() / 2);
            }
            break;
            case 8: // 270 rotate
            {
                r = computeFitRect(bitmap.getWidth(), bitmap.getHeight(), getHeight(), getWidth());
                invR = computeFitRect(bitmap.getHeight(), bitmap.getWidth(), getWidth(), getHeight());
                float pivotShift = (getHeight() - getWidth()) / 2;
                // Case 8 shifts the pivot in y instead of x: rotating 270 degrees about (960,960)
                // in the same example also brings (960,540) to (540,960).
                canvas.rotate(270, r.left + r.width() / 2, r.top + r.height() / 2 + pivotShift);
            }
            break;
        }

        // The source rectangle covers the whole bitmap. A drawing exception is ignored and invR is
        // still returned.
        Rect src = FileNames.makeRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            canvas.drawBitmap(bitmap, src, r, paint);
        }
        catch (Exception dontCare)
        {

        }
        return invR;
    }

    /**
     * A null bitmap returns at once and leaves the previous state unchanged. Otherwise the old
     * timer is cancelled and the zoom reset before the new photo is stored. type 0 uses the
     * fade-in, type 1 the slide-in, and any other value the left slide-in. The close button calls
     * the dismissed parameter captured here.
     */
    void showPhoto(Bitmap bitmap, Date date, int style, double heading, int type, boolean vertical, ValueProvider<Boolean> dismissed)
    {
        if(bitmap == null)
            return;

        hidden = false;
        this.vertical = vertical;

        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }

        resetZoom();
        this.bitmap = bitmap;
        this.onDismiss = dismissed;
        this.style = style;
        this.heading = heading;

        // The year is formatted both for the photo and for the current time in the default time
        // zone; only when they differ does the caption include the year.
        String dt = "";
        if(date != null)
        {
            SimpleDateFormat df = new SimpleDateFormat("yyyy", Locale.US);
            df.setTimeZone(TimeZone.getDefault());
            String yearString = df.format(date);
            String thisYear = df.format(new Date());

            // the year is omitted for photos taken this year
            if(yearString.equals(thisYear))
                df = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
            else
                df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

             df.setTimeZone(TimeZone.getDefault());

            dt = df.format(date);
        }

        dateText = dt;
        setViewVisibility(View.VISIBLE);

        Animation anim = type == 0 ? inAnim : (type == 1 ? slideInAnim : leftSlideInAnim);
        startAnimation(anim);
        animType = type;

        if(!vertical)
        {
            timer = new Timer();
            hideTask = new AutoHideTask();
            // The delay and period both come from the app settings, but AutoHideTask cancels the
            // timer on its first run, so it fires once. This requires app, which init leaves null
            // in edit mode.
            timer.schedule(hideTask, app.settings.refreshIntervalMs, app.settings.refreshIntervalMs);
        }

        infoButton.setOnClickListener(new OnClickListener()
        {
        @Override
        public void onClick(View v)
        {
        listener.onInfoClick(index);
        }
        });

        nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetZoom();
                listener.onPhotoStep(1, index);
            }
        });

        prevButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetZoom();
                listener.onPhotoStep(-1, index);
            }
        });

        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setViewVisibility(View.INVISIBLE);
                resetZoom();
                if(dismissed != null)
                    dismissed.get();
            }
        });

        // The compass is rotated only when a heading is known, and the bearing offset is taken
        // into account.
        if(this.heading >= 0)
            compassView.setRotation((float)relativeAngle(heading));
    }

    /**
     * Hides the view and its overlay, resets the zoom and notifies onDismiss, without an exit
     * animation.
     */
    void hideAndNotify()
    {
        setViewVisibility(View.INVISIBLE);
        resetZoom();
        if(onDismiss != null)
            onDismiss.get();
    }

    /**
     * Hides the view and drops the bitmap without calling onDismiss; onDraw then paints nothing.
     */
    void clearBitmap()
    {
        setViewVisibility(View.INVISIBLE);
        bitmap = null;
    }

    /**
     * Starts the out animation and sets hidden, so onDraw stops painting at once. After 300 ms,
     * AutoHideTask hides the overlay and calls onDismiss.
     */
    void scheduleHide()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }

        hidden = true;
        startAnimation(outAnim);

        timer = new Timer();
        hideTask = new AutoHideTask();
        timer.schedule(hideTask, 300, 300);
    }

    /**
     * An unchanged bearing returns early. The compass is rotated only while this view is visible
     * and has a heading.
     */
    void setBearing(double bearing)
    {
        if (bearingOffset == bearing)
            return;
        this.bearingOffset = bearing;
        if(this.getVisibility() == View.VISIBLE)
        {
            if (this.heading >= 0)
                compassView.setRotation((float) relativeAngle(heading));
        }
    }

    /**
     * Converts a heading to an angle relative to the bearing, with a single wrap. Heading 30 with
     * bearing 90 gives -60 and then 300. The result stays within 0–360 only when both inputs are
     * in that range.
     */
    double relativeAngle(double angle)
    {
        angle -= bearingOffset;
        if(angle < 0)
            angle += 360;
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Paints a translucent black backdrop, then the photo, then the date caption, and finally
        // positions the compass.
        if(bitmap != null && !hidden)
        {
            int bkColor = Color.argb(80, 0, 0, 0);
            int textColor = Color.argb(192, 255, 255, 255);
            RectF bkRect = FileNames.makeRectF(0, 0, this.getWidth(), this.getHeight());
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(bkColor);
            paint.setStrokeWidth(0);
            canvas.drawRect(bkRect, paint);
            paint.setAlpha(255);

            canvas.save();

            // The direct path ignores zoom and pan. The other path renders the photo into a
            // view-sized offscreen bitmap on every frame and then draws that bitmap scaled and
            // offset.
            if(vertical == false && index != 1 && index != 3)
                photoRect = drawPhoto(canvas, bitmap);
            else
            {
                // render to an offscreen bitmap, then draw it with the current zoom and pan
                Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas mc = new Canvas(bm);
                photoRect = drawPhoto(mc, bitmap);
                float halfWidth = getWidth() / 2;
                // Keeps the view centre fixed while scaling, then adds the pan. Example: with
                // halfWidth 540 and scale 2, x moves by -540 + offsetX.
                float halfHeight = getHeight() / 2;
                // Keeps the view centre fixed while scaling, then adds the pan. Example: with
                // halfWidth 540 and scale 2, x moves by -540 + offsetX.
                canvas.translate(halfWidth - halfWidth * scale + offsetX, halfHeight - halfHeight * scaleY + offsetY);
                canvas.scale(scale, scaleY);
                try {
                    Rect src = FileNames.makeRect(0, 0, bm.getWidth(), bm.getHeight());
                    canvas.drawBitmap(bm, src, src, paint);
                }catch(Exception dontCare)
                {

                }
            }

            canvas.restore();

            // The caption sits at the photo's bottom-left corner, inset by 10 dp, in text sized 28
            // dp.
            FileNames.Bounds sz = FileNames.measureText(paint, dateText, textSizeDp * density);
            float pad = density * 10;
            Rect txtRect = FileNames.makeRect((int)(photoRect.left + pad), (int)(photoRect.bottom - pad - sz.height), (int)(sz.width - pad * 2), (int)(sz.height));

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(textSizeDp * density);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setColor(textColor);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawText(dateText, txtRect.left, txtRect.bottom, paint);

            if(heading >= 0)
            {
                ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) compassView.getLayoutParams();
                // The compass is placed 10 dp below the photo's top edge and 10 dp from the right.
                // This requires the compass parent to use margin layout params.
                parms.setMargins(0, (int) photoRect.top + (int) (density * 10), (int) (density * 10), 0);
                compassView.setLayoutParams(parms);
            }
        }
    }

    /**
     * With index 0 only this view changes visibility. Otherwise the four buttons and the compass
     * follow it, except that the compass stays invisible when shown without a heading.
     */
    void setViewVisibility(int visibility)
    {
        this.setVisibility(visibility);
        if(index != 0)
        {
            infoButton.setVisibility(visibility);

            nextButton.setVisibility(visibility);
            prevButton.setVisibility(visibility);

            closeButton.setVisibility(visibility);
            if(visibility == View.VISIBLE && !(heading >= 0))
                compassView.setVisibility(View.INVISIBLE);
            else
                compassView.setVisibility(visibility);
        }
    }

    void setListener(SizeCallback l)
    {
        listener = l;
    }

    /**
     * The value goes into index, not style; see the index field for what it controls.
     */
    void setStyle(int index)
    {
        this.index = index;
    }

    /**
     * run executes on the Timer thread and posts its work to the main looper. Cancelling the timer
     * there makes each scheduled hide run once. animType 0 has no exit animation here; the view is
     * hidden, and then onDismiss is called.
     */
    class AutoHideTask extends TimerTask
    {
        @Override
        public void run()
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }
                    if(animType == 1)
                        startAnimation(slideOutAnim);
                    else
                    if(animType == 2)
                        startAnimation(leftSlideOutAnim);
                    setViewVisibility(View.INVISIBLE);
                    if(onDismiss != null)
                        onDismiss.get();
                }
            });
        }
    }
}
