/*
 * Square saturation/brightness picker for one hue. drawGradient paints a 256x256 bitmap cell by
 * cell with HSV colours, and onDraw stretches that bitmap over the view and draws a square pointer
 * at selection. A drag calls selectAt, which snaps and scales the touch point to 0..1 values
 * through toColorCoords and reports them to the SBChangeListener; setColorPosition goes the other
 * way for values set in code. A new hue only shows after drawGradient or setColorPosition repaints
 * the bitmap.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SBColorPicker extends View {
    private Paint paint;
    private PointF selection = new PointF(0f, 0f);

    private SBChangeListener listener = null;
    SettingsStore settings = SettingsStore.getInstance();
    /**
     * Fraction of the hue circle in 0..1; drawGradient multiplies it by 360 to get the degrees
     * Color.HSVToColor expects, so 0.5 paints at 180 degrees.
     */
    float hue = 0f;

    /**
     * Created on the first drawGradient call and reused after that, so a new hue repaints the same
     * pixels; onDraw draws it, so drawGradient has to run before the view is first drawn.
     */
    private Bitmap bitmap = null;
    private int bitmapWidth = 256;
    private int bitmapHeight = 256;

    private Path path = new Path();

    private float density = getResources().getDisplayMetrics().density;
    private boolean dragging = false;
    /**
     * Cell size in bitmap pixels for the gradient, and also the snapping grid in view pixels for
     * toColorCoords.
     */
    private float step = 2f;
    private float pointerRadius = 2f;
    private float selectScale = 1.3f;

    /**
     * Scratch buffer reused for every cell, so the gradient loop allocates no arrays.
     */
    private float[] hsv = new float[3];

    public SBColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // グラデーションを作成して
    void drawGradient() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // With the default 256x256 bitmap and step 2, this fills 128 by 128 cells; the cell at
        // y=128, x=64 gets brightness 0.5 and saturation 0.25.
        for (float y = 0; y < bitmapHeight; y = y + step) {
            float brightness = 1f - y / bitmapHeight; // 明度
            for (float x = 0; x < bitmapWidth; x = x + step) {
                float saturation = x / bitmapWidth; // 彩度
                // HSVを計算
                hsv[0] = hue * 360f;
                hsv[1] = saturation;
                hsv[2] = brightness;
                int color = Color.HSVToColor(hsv);

                //四角形を描画
                paint.setColor(color);
                // drawPointer leaves paint in STROKE style, so FILL has to be set again here.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(FileNames.makeRectF(x, y, step * 2f, step * 2f), paint);
            }
        }
    }

    // 座標を色の要素0..1に変換
    PointF toColorCoords(PointF select) {
        // 枠の丸め位置
        float x = select.x;
        // Snaps down to the step grid: x=13.7 with step 2 gives (int)6.85 = 6, so 12, which on a
        // 400-pixel-wide view is saturation 0.03.
        x = (int) (x / step) * step;
        float y = select.y;
        y = (int) (y / step) * step;

        select = new PointF(x, y);

        float saturation = select.x / getWidth(); // 彩度
        float brightness = 1.0f - select.y / getHeight(); // 明度

        // Clamping keeps drags that leave the view, with negative or too large coordinates, inside
        // 0..1.
        select = new PointF(clamp(saturation), clamp(brightness));
        return select;
    }

    /**
     * Inverse of toColorCoords without snapping or clamping: saturation 0.5 and brightness 0.25 on a 400x400
     * view give (200, 300). It also repaints the gradient.
     */
    void setColorPosition(float saturation, float brightness) {
        // スケールして保持する
        selection = new PointF(saturation * getWidth(), (1f - brightness) * getHeight());
        // 再描画
        drawGradient();

        // onDrawは自動で呼ばれる
        invalidate();
    }

    void init(Context context) {
        paint = new Paint();

        setOnTouchListener(new OnTouchListener() {
                               @Override
                               public boolean onTouch(View v, MotionEvent event) {

                                   // Runs on every event delivered, including each move, before
                                   // the switch.
                                   v.performClick();
                                   boolean handled = false;
                                   // Returning true for ACTION_DOWN is what lets the view receive
                                   // the rest of the gesture; moves and ACTION_UP return false.
                                   switch (event.getAction()) {
                                       case MotionEvent.ACTION_DOWN:
                                           dragging = true;
                                           handled = true;
                                           break;

                                       case MotionEvent.ACTION_MOVE:
                                           if (dragging) {
                                               selectAt(event.getX(), event.getY());
                                           }
                                           break;

                                       case MotionEvent.ACTION_UP:
                                           dragging = false;
                                           break;

                                       case MotionEvent.ACTION_CANCEL:
                                           break;

                                       default:
                                           handled = true;
                                           break;
                                   }

                                   return handled;
                               }
                           }
        );
    }

    // 値の範囲チェック
    float clamp(float a) {
        // For example, 1.2 gives 1, -0.1 gives 0, and 0.4 stays 0.4.
        if (a > 1) {
            return 1.0f;
        } else if (a < 0) {
            return 0.0f;
        }
        return a;
    }

    // 指定の座標でセレクト
    void selectAt(float x, float y) {
        // Keeps the raw touch point for the pointer, while the listener gets the snapped and
        // clamped values plus that raw point.
        selection = new PointF(x, y);

        PointF select = toColorCoords(selection);
        // setListener must be called before the first drag, since listener is used without a null
        // check.
        listener.onSaturationBrightnessChanged(select.x, select.y, selection);

        invalidate(); // ポインタを描画し直す
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();

        Rect src = FileNames.makeRect(0, 0, bitmapWidth, bitmapHeight);
        RectF dest = FileNames.makeRectF(0, 0, width, height);

        // Stretches the whole 256x256 bitmap to the view size, so the gradient's resolution does
        // not follow the view.
        canvas.drawBitmap(bitmap, src, dest, paint);

        drawPointer(canvas);
    }

    void setListener(SBChangeListener l) {
        listener = l;
    }

    private void drawPointer(Canvas canvas) {
        // 色（ARGB）
        int color = Color.argb(255, 16, 16, 16);
        // 5 dp in pixels, so the pointer square is 10 dp across, drawn with a 1 dp dark grey
        // stroke.
        final float lineLength = density * 5;

        // 色とサイズを変更
        paint.setColor(color);
        paint.setStrokeWidth(density * 1f);
        paint.setStyle(Paint.Style.STROKE);

        // 選択位置を囲む四角形のパス
        path.moveTo(selection.x - lineLength, selection.y - lineLength);
        path.lineTo(selection.x + lineLength, selection.y - lineLength);
        path.lineTo(selection.x + lineLength, selection.y + lineLength);
        path.lineTo(selection.x - lineLength, selection.y + lineLength);
        path.lineTo(selection.x - lineLength, selection.y - lineLength);

        // onDraw時に指定の位置で四角形を描画
        canvas.drawPath(path, paint);
        // Clears the shared path, so the next draw does not add another square to the old one.
        path.reset();
    }
}
