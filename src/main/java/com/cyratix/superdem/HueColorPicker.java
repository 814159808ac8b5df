/*
 * Draws a vertical hue strip and lets the user drag along it to choose a hue. A 32 by 256 bitmap
 * of fully saturated, full-value hues, running from 0 degrees at the top toward 360 at the bottom,
 * is stretched to the view. A horizontal line marks the chosen position. Each drag move reports
 * the position as a fraction of the height, from 0 to 1, to the listener, so setListener must be
 * called before the user drags. setPosition places the line from such a fraction.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// HSV の　ｈだけを選択させるカラーピッカー
public class HueColorPicker extends View {
    private PointListener listener = null;
    private Bitmap hueBitmap = null;
    /**
     * The bitmap is drawn at this fixed size and then stretched to the view's size in onDraw.
     */
    private int bitmapWidth = 32, bitmapHeight = 256;
    private Paint paint;
    private Path crossPath = new Path();
    private float density = getResources().getDisplayMetrics().density;
    SettingsStore settings = SettingsStore.getInstance();
    private boolean dragging = false;
    private float cellSize = 2.0f;
    private float lineSpacing = 2.0f;
    private float thumbScale = 1.3f;
    private float[] hsvBuffer = new float[3];
    private PointF touchPoint = new PointF(0,0);

    public HueColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void buildHueBitmap() {
        if (hueBitmap == null) {
            hueBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(hueBitmap);

        // Paints one band every cellSize rows, with the hue proportional to the row; row 128 of
        // 256 gives 180 degrees.
        for (float y = 0; y < bitmapHeight; y += cellSize) {
            hsvBuffer[0] = (y / bitmapHeight) * 360;
            hsvBuffer[1] = 1;
            hsvBuffer[2] = 1;

            int color = Color.HSVToColor(hsvBuffer);
            paint.setColor(color);

            canvas.drawRect(FileNames.makeRectF(0, y, bitmapWidth, cellSize*2), paint);
        }
    }

    float hueAt(PointF point) {
        // Snaps the touch to a grid of cellSize view pixels, then divides by the view height. For
        // example, y = 101 in a view 400 high gives 100/400 = 0.25. The result is a fraction, not
        // degrees, and clamp keeps it between 0 and 1 when a drag goes past the ends.
        int gridX = (int) (point.x / cellSize);
        int gridY = (int) (point.y / cellSize);

        float colorX = gridX * cellSize;
        float colorY = gridY * cellSize;

        PointF snappedPoint = new PointF(colorX, colorY);
        float localY = snappedPoint.y / getHeight();

        return clamp(localY);
    }


    void setPosition(float y) {
        // The fraction is multiplied by the current height, so before layout the line sits at the
        // top.
        touchPoint = new PointF(0, y*getHeight());
        invalidate();
    }

    void init(Context context) {
        paint = new Paint();

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch-down only starts the drag; the first hue is reported on the first
                        // move.
                        dragging = true;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            onTouchAt(event.getX(), event.getY());
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        break;

                    default:
                        // Cancel returns false, and other unlisted actions return true.
                        return event.getAction() != MotionEvent.ACTION_CANCEL;
                }
                return false;
            }
        });

        buildHueBitmap();
    }

    float clamp(float value) {
        if (value > 1.0) value = 1.0f;
        else if (value < 0) value = 0;

        return value;
    }

    void onTouchAt(float x, float y) {
        touchPoint = new PointF(x, y);
        float hue = hueAt(touchPoint);
        listener.onPoint(hue, touchPoint);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        canvas.drawBitmap(hueBitmap,
                FileNames.makeRect(0, 0, bitmapWidth, bitmapHeight),
                FileNames.makeRectF(0, 0, w, h),
                paint);

        int color = Color.argb(255, 16, 16, 16);
        paint.setColor(color);
        paint.setStrokeWidth(1 * density);
        paint.setStyle(Paint.Style.STROKE);

        crossPath.moveTo(0, touchPoint.y);
        crossPath.lineTo(w, touchPoint.y);
        canvas.drawPath(crossPath, paint);
        // The path is reset after drawing, so each frame shows only the current line.
        crossPath.reset();
    }

    void setListener(PointListener listener) {
        this.listener = listener;
    }
}
