/*
 * Draws one bitmap centred on a grey background and lets the user pan it with one finger and
 * pinch-zoom it with two. setImage stores the bitmap and its zoom cap and calls fitToView, which
 * picks the scale that fits the whole image in the view and makes it the minimum. onDraw
 * translates and scales the canvas from the scale and offset fields, and the touch listener
 * installed by initAnimations changes those fields and calls invalidate. The mode, dragStart and
 * saved fields make each gesture continue from where the previous one ended, and a double tap
 * toggles between fitted and 1:1 display.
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
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Date;

//画像をドラッグ・ピンチで移動・拡大縮小して表示するビュー

public class PDFTrackImageView extends View {

    private Context context = null;
    private SuperDemApplication app = null;

    // 前回のタップ時刻を記録するための変数
    private long lastTapTime = 0;

    // ダブルタップとみなす閾値（ミリ秒）
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();


    /**
     * Set only through setImage. The touch handler reads its size when dragging or zooming, and
     * ignores move gestures until an image is set.
     */
    Bitmap bitmap = null;

    ValueProvider<Boolean> completionCallback = null;

    private Paint paint = null;

    private RectF imageRect = null;

    private PointF lastTouchPoint = new PointF();

    private Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
    private Animation zoomInAnimation = null;
    private Animation zoomOutAnimation = null;
    private Animation slideInAnimation = null;
    private Animation slideOutAnimation = null;
    private Animation leftSlideInAnimation = null;
    private Animation leftSlideOutAnimation = null;


    private boolean isTracking = false;
    private Date timestamp = new Date();
    private long delayMillis = 1000;


    //mode判定
    private final int MODE_NONE = 0;
    private final int MODE_DRAG = 1;
    private final int MODE_ZOOM = 2;
    /**
     * MODE_DRAG is entered on a down when the image is zoomed or moved, or when one of several
     * fingers lifts; MODE_ZOOM only when a second finger lands more than 5 px from the first.
     */
    private int mode = MODE_NONE;


    /**
     * Finger position at the start of the current drag or pinch; during moves the offset is the
     * finger's displacement from here plus the saved offset.
     */
    private PointF dragStart = new PointF();
    private PointF zoomCenter = new PointF();
    /**
     * Spacing of the first two fingers when the pinch began; the zoom ratio is the current spacing
     * divided by this.
     */
    private float startDistance = 1.0f;
    /**
     * Shift of the image centre from the view centre in screen pixels, limited to half the scaled
     * image size on each axis.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * scaleX and scaleY are always assigned the same value, so the aspect ratio is kept.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    /**
     * Set by fitToView to the scale where the whole image just fits; pinching cannot go below it.
     */
    private float minScale = 1.0f; //画面いっぱいになる最小値

    /**
     * 0 means no saved scale, and a pinch then uses its finger ratio directly as the scale. It is
     * updated on the last finger up, when a pinch starts and on double tap.
     */
    private float savedScale = 0f;
    private float savedOffsetX = 0;
    private float savedOffsetY = 0;

    /**
     * Negative means no cap beyond the fixed 5x; setImage sets it for each new image.
     */
    private float maxScale = -1;


    /**
     * Used when inflated from XML; outside the layout editor init casts the context to Activity,
     * so the view must live in an activity.
     */
    public PDFTrackImageView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }


    //二本の指の中点
    private void setMidpoint(PointF point, MotionEvent event) {
        // Uses pointer indices 0 and 1 only, so any third finger is ignored, as in
        // getFingerSpacing.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    //二本の指の距離
    private float getFingerSpacing(MotionEvent event) {

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Loads the animations from resources and installs the touch listener; of these, setImage
     * starts slideInAnimation.
     */
    void initAnimations() {

        zoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.photoplayview_in_anim);
        zoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.photoplayview_out_anim);
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.photoplayview_slidein_anim);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.photoplayview_slideout_anim);

        leftSlideInAnimation = AnimationUtils.loadAnimation(context, R.anim.photoplayview_leftslidein);
        leftSlideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.photoplayview_leftslideout);


        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 操作した指数と actionが取得できるメソッド
                int action = event.getActionMasked();
                int index = event.getActionIndex();

                // 操作した指のidが取得できるメソッド
                int id = event.getPointerId(index);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:    // 一つ目の指で画面を触った場合


                        long now = System.currentTimeMillis();

                        // 前回のタップからの時間がタイムアウト時間内にあるかどうかを判断
                        if (now - lastTapTime <= doubleTapTimeout) {
                            // Two downs within the platform double-tap timeout count as a double
                            // tap. E.g. with a timeout of 300 ms, downs at t and t+250 toggle the
                            // zoom; resetting lastTapTime to 0 makes a third quick tap start a new
                            // pair.
                            mode = MODE_NONE;

                            //ダブルタップ
                            if (scaleX == minScale && scaleY == minScale && offsetX == 0 && offsetY == 0) {
                                //移動も拡大もしていない
                                //等倍表示にする
                                scaleX = 1.0f;
                                scaleY = 1.0f;
                            } else {
                                //最小サイズに戻す
                                scaleX = minScale;
                                scaleY = minScale;
                                offsetX = 0;
                                offsetY = 0;
                            }
                            invalidate();
                            // Saving the toggled scale and offsets makes the next pinch or drag
                            // start from the new state instead of the previous one.
                            savedScale = scaleX;
                            savedOffsetX = offsetX;
                            savedOffsetY = offsetY;
                            lastTapTime = 0;

                        } else {
                            // ダブルタップ以外の処理はここに：
                            lastTapTime = now;

                            //初期状態ではない, or 移動している
                            if (!(scaleX == minScale && scaleY == minScale && offsetX == 0 && offsetY == 0)) {
                                // One finger pans only when the image is zoomed or moved away from
                                // its fitted state; in the fitted state the down just records the
                                // tap time.
                                mode = MODE_DRAG;
                                dragStart.x = event.getX(0);
                                dragStart.y = event.getY(0);
                            }

                            lastTouchPoint = new PointF(event.getX(), event.getY());
                        }


                        break;

                    case MotionEvent.ACTION_POINTER_UP:   // 二本目以降の指を離した場合
                        //残った指でドラッグ
                        mode = MODE_DRAG;
                        // The other of the first two fingers becomes the new drag anchor and the
                        // current offsets become the base, so the image does not jump when a pinch
                        // turns into a drag.
                        int remaining = (index == 0) ? 1 : 0;
                        dragStart.x = event.getX(remaining);
                        dragStart.y = event.getY(remaining);
                        savedOffsetX = offsetX;
                        savedOffsetY = offsetY;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN: // 二本目以降の指を触った場合
                        isTracking = false;

                        startDistance = getFingerSpacing(event);
                        // Fingers under 5 px apart do not start a pinch, keeping the later ratio
                        // from dividing by a near-zero distance; mode then stays as it was.
                        if (startDistance > 5f) {
                            dragStart.x = event.getX(0);
                            dragStart.y = event.getY(0);
                            savedScale = scaleX;
                            savedOffsetX = offsetX;
                            savedOffsetY = offsetY;
                            mode = MODE_ZOOM;
                        }
                        break;

                    case MotionEvent.ACTION_UP:      // １本目の指を離した場合
                        //現在の位置と倍率を保存
                        savedScale = scaleX;
                        savedOffsetX = offsetX;
                        savedOffsetY = offsetY;

                        if (mode == MODE_DRAG) {
                            //確定させる
                            lastTouchPoint = new PointF(event.getX(), event.getY());
                            mode = MODE_NONE;
                        } else {
                            //操作終了
                            isTracking = false;
                        }


                        break;

                    case MotionEvent.ACTION_MOVE:    // タッチしている場合
                        // Moves before an image is set change nothing and do not redraw.
                        if (bitmap == null) {
                            break;
                        }

                        if (mode == MODE_DRAG) {
                            offsetX = event.getX(0) - dragStart.x + savedOffsetX;
                            offsetY = event.getY(0) - dragStart.y + savedOffsetY;

                            // Both limits use scaleX because the two scales are equal. E.g. a 1000
                            // px wide image at scale 0.5 lets offsetX range from -250 to 250, so
                            // the view centre always stays over the image.
                            float imageMaxWidth = bitmap.getWidth() * scaleX;
                            float imageMaxHeight = bitmap.getHeight() * scaleX;

                            if (offsetX > imageMaxWidth / 2) {
                                offsetX = imageMaxWidth / 2;
                            }
                            if (offsetX < -imageMaxWidth / 2) {
                                offsetX = -imageMaxWidth / 2;
                            }
                            if (offsetY > imageMaxHeight / 2) {
                                offsetY = imageMaxHeight / 2;
                            }
                            if (offsetY < -imageMaxHeight / 2) {
                                offsetY = -imageMaxHeight / 2;
                            }
                        } else if (mode == MODE_ZOOM) {
                            float newDist = getFingerSpacing(event);
                            if (newDist > 5f) {
                                // The new scale is the spacing ratio times the scale at pinch
                                // start, clamped to minScale, then 5, then maxScale when
                                // non-negative. E.g. saved 1.2 and fingers moving from 200 px to
                                // 300 px apart give 1.8, which becomes 1.0 when maxScale is 1.0.
                                float ratio = newDist / startDistance;
                                setMidpoint(zoomCenter, event);

                                float toScale = ratio;
                                if (savedScale != 0) {
                                    toScale = ratio * savedScale;
                                }
                                if (toScale < minScale) {
                                    toScale = minScale;
                                }

                                if (toScale > 5.0f) {
                                    toScale = 5.0f;
                                }

                                if (maxScale >= 0 && toScale > maxScale) {

                                    toScale = maxScale;
                                }

                                scaleX = toScale;
                                scaleY = toScale;

                                // During a pinch the offsets follow only the first finger's
                                // movement, not the midpoint, and are clamped with the new scale.
                                offsetX = event.getX(0) - dragStart.x + savedOffsetX;
                                offsetY = event.getY(0) - dragStart.y + savedOffsetY;

                                float imageMaxWidth = toScale * bitmap.getWidth();
                                float imageMaxHeight = toScale * bitmap.getHeight();

                                if (offsetX > imageMaxWidth / 2) {
                                    offsetX = imageMaxWidth / 2;
                                }
                                if (offsetX < -imageMaxWidth / 2) {
                                    offsetX = -imageMaxWidth / 2;
                                }
                                if (offsetY > imageMaxHeight / 2) {
                                    offsetY = imageMaxHeight / 2;
                                }
                                if (offsetY < -imageMaxHeight / 2) {
                                    offsetY = -imageMaxHeight / 2;
                                }
                            }

                        }
                        invalidate();
                        break;
                }
                return true;
            }
        });


    }


    /**
     * Resets pan and saved state, then takes the smaller of the width and height ratios so the
     * whole image fits. E.g. a 1080x1920 view and a 4000x3000 bitmap give 0.27 and 0.64, so both
     * scales become 0.27 and the image shows at 1080x810. Without a bitmap the scale stays 1 and
     * minScale keeps its old value.
     */
    void fitToView() {
        offsetX = 0;
        offsetY = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        savedScale = 0;
        savedOffsetX = 0;
        savedOffsetY = 0;

        if (bitmap != null) {
            scaleX = (float) getWidth() / bitmap.getWidth();
            scaleY = (float) getHeight() / bitmap.getHeight();
            if (scaleX < scaleY) {
                scaleY = scaleX;
            } else {
                //縦に合わせる
                scaleX = scaleY;
            }

            minScale = scaleX;
            savedScale = scaleX;
        }

    }

    void init(Context context) {

        this.context = context;

        // The cast to Activity is skipped in the layout editor, where the context is not an
        // activity, and app is then left null.
        if (!isInEditMode()) {
            Activity a = (Activity) context;
            app = (SuperDemApplication) a.getApplication();
        }

        paint = new Paint();

        initAnimations();
    }

    //画像を設定して画面に合わせて表示

    void setImage(Bitmap image, float maxScale) {

        // A null image is ignored, keeping the previous bitmap, scale and visibility.
        if (image != null) {
            bitmap = image;
            this.maxScale = maxScale;
            fitToView();
            setViewVisibility(View.VISIBLE);
            startAnimation(slideInAnimation);
        }

    }

    void setViewVisibility(int visibility) {
        setVisibility(visibility);
    }


    @Override

    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Nothing is drawn, not even the background, until a bitmap is set.
        if (bitmap != null) {
            int color = Color.argb(255, 80, 80, 80);
            //表示領域全体を塗りつぶす
            RectF viewRect = FileNames.makeRectF(0, 0, getWidth(), getHeight());
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(0);
            canvas.drawRect(viewRect, paint);

            paint.setAlpha(255);
            canvas.save();

            float centerX = bitmap.getWidth() / 2.0f;
            float centerY = bitmap.getHeight() / 2.0f;
            // The translation puts the scaled bitmap's centre at the view centre plus the offsets.
            // E.g. view width 1080, bitmap width 4000, scale 0.27 and offset 0 give 540 - 2000 ×
            // 0.27 = 0, so the image starts at the left edge.
            float transX = getWidth() / 2.0f - centerX * scaleX + offsetX;
            float transY = getHeight() / 2.0f - centerY * scaleY + offsetY;
            canvas.translate(transX, transY);
            canvas.scale(scaleX, scaleY);
            try {
                // Source and destination are both the full bitmap because the canvas transform
                // already does the scaling and shifting.
                Rect bitmapRect = FileNames.makeRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect canvasRect = FileNames.makeRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, bitmapRect, canvasRect, paint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.restore();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
