/*
 * Draws a translucent band with a tick for each whole degree, a number every 10 degrees, and a
 * title giving the visible angle and its 35mm-equivalent focal length. setRange fixes the centre
 * and the reference widths once, setAngle then changes the visible span, and onDraw converts both
 * into tick positions using pixels per degree.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class PanoramaWidgetAngleBar extends View
{
    boolean visible = true;

    private Paint paint;
    private Path tickPath = new Path();
    private Path outlinePath = new Path();

    private FileNames.Bounds smallMetrics;
    private FileNames.Bounds largeMetrics;
    private float density = getResources().getDisplayMetrics().density;
    private float smallTextSize = 22 * density;
    private float largeTextSize = 26 * density;
    private float topPadding = 10 * density;
    private float bottomPadding = 10 * density;

    /**
     * centerAngle and visibleWidth are in degrees and set which tick values fall inside the band.
     */
    private double centerAngle = 0;
    private double visibleWidth = 0;
    private double baseCenter = 0; // center direction.

    private double currentAngle = 0;
    /**
     * Reference widths kept in a 4:3 ratio; onDraw and setAngle use fullScaleWidth only at exactly
     * 360°.
     */
    private double fullScaleWidth = 0;
    private double scaledWidth = 0;
    private double baseOffset = 0;
    private int mode = 0;

    public PanoramaWidgetAngleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint(context);
    }

    /**
     * Uses a 36mm sensor width: f = 36 / (2 tan(fov / 2)), so 90° gives 18mm. A fov of 0 gives tan
     * 0, and the double division yields Infinity.
     */
    static double focalLength(double fov) {
        double halfFOV = (fov * Math.PI / 180.0) / 2.0;
        double sensorSize = 36.0;
        double tanHalf = Math.tan(halfFOV);
        return sensorSize / (2.0 * tanHalf);
    }

    void setRange(double center, double angle, double panoWidth, double startScrollX, int phase) {
        // In phase 0 the centre comes from the scroll position offset by -180°; in phase 1 it is
        // the given heading. Other phase values leave both reference widths unchanged.
        visibleWidth = getWidth() * angle / panoWidth;
        if(phase == 0){
            centerAngle = angle * startScrollX / panoWidth - 180.0 + visibleWidth / 2.0;
        }else{
            centerAngle = center;
        }
        baseCenter = center;
        currentAngle = angle;
        baseOffset = startScrollX;
        mode = phase;
        if(phase == 0) {
            fullScaleWidth = panoWidth;
            scaledWidth = panoWidth / 4.0 * 3.0;
        }else if(phase == 1){
            scaledWidth = panoWidth;
            fullScaleWidth = panoWidth / 3.0 * 4.0;
        }
        invalidate();
    }

    void initPaint(Context context){
        paint = new Paint();
    }

    void setBarVisible(boolean enabled){
        visible = enabled;
        setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    void setAngle(double angle){
        // The divisor switches to fullScaleWidth only when the angle is exactly 360.
        visibleWidth = getWidth() * angle / (angle == 360.0 ? fullScaleWidth : scaledWidth);
        currentAngle = angle;
        invalidate();
    }

    RectF getRect(){
        // Also fills smallMetrics and largeMetrics, which onDraw reads afterwards, so onDraw must
        // call this first. The band's height is both paddings, one large line and three small
        // lines, centred vertically.
        smallMetrics = FileNames.measureText(paint, "国", smallTextSize);
        largeMetrics = FileNames.measureText(paint, "国", largeTextSize);
        float height = topPadding + largeMetrics.height + smallMetrics.height * 2 + smallMetrics.height + bottomPadding;
        return FileNames.makeRectF(0, getHeight()/2.0f - height/2.0f, getWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(visible == false){
            return;
        }
        RectF frameRect = getRect();

        int maskColor = Color.argb(204, 255, 255, 255);
        int lineColor = Color.argb(255, 128, 128, 128);
        int largeTextColor = Color.argb(255, 128, 128, 128);
        int smallTextColor = Color.argb(255, 16, 16, 16);

        // scale is pixels per degree.
        double scaledWidthCopy = currentAngle == 360.0 ? fullScaleWidth : scaledWidth;
        double scale = scaledWidthCopy / currentAngle;

        Typeface bold = Typeface.DEFAULT_BOLD;
        double startX = centerAngle - visibleWidth / 2.0;
        double endX = centerAngle + visibleWidth / 2.0;
        // Each whole degree from startCount to endCount gets a tick at (i - startX) × scale pixels
        // from the band's left edge.
        int startCount = FileNames.truncateWithEpsilon(startX);
        int endCount = FileNames.truncateWithEpsilon(endX);

        RectF fullRect = FileNames.makeRectF(frameRect.left, frameRect.top,
                frameRect.width(), frameRect.height());

        paint.setColor(maskColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(fullRect, paint);

        paint.setTypeface(bold);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        for (int i = startCount; i <= endCount; ++i)
        {
            float x = frameRect.left + (float) ((double) (i - startX) * scale);
            float y = topPadding + largeMetrics.height + frameRect.top;
            tickPath.moveTo(x, y);
            // Every tenth degree gets a taller tick and a label folded into 0..359 with one wrap
            // on each side, so -30 shows as 330 and 370 as 10.
            if(i % 10 == 0) {
                tickPath.lineTo(x, y + smallMetrics.height * 2);
                int j = (i < 0) ? i + 360 : i;
                if(j >= 360){
                    j -= 360;
                }
                String str = String.format(Locale.US, "%d", j);
                FileNames.Bounds rect = FileNames.measureText(paint, str, smallTextSize);

                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setTextSize(smallTextSize);
                paint.setColor(smallTextColor);
                paint.setStrokeWidth(0.0f);
                canvas.drawText(str, x - rect.width / 2.0f, y + smallMetrics.height * 2 + smallMetrics.height, paint);

                // The major tick's stroke width is set after its label, which needs a stroke width
                // of 0.
                paint.setStrokeWidth(1.5f * density);
            }else{
                paint.setStrokeWidth(1.0f * density);
                tickPath.lineTo(x,  y + smallMetrics.height * 2);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lineColor);
            canvas.drawPath(tickPath, paint);
            // Resetting keeps earlier ticks out of the next path.
            tickPath.reset();
        }

        double focalLength = focalLength(visibleWidth);
        String title = String.format(Locale.US, "%.0f", visibleWidth) + "° " +
                "[" + String.format(Locale.US, "%.0f", focalLength) + "mm]";
        FileNames.Bounds rect2 = FileNames.measureText(paint, title, largeTextSize);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextSize(largeTextSize);
        paint.setColor(largeTextColor);
        paint.setStrokeWidth(0.0f);
        canvas.drawText(title, frameRect.left + frameRect.width()/2.0f - rect2.width/2.0f, frameRect.top + topPadding/2.0f + rect2.height, paint);
    }

}
