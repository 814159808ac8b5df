/*
 * Draws a rounded, half-transparent white panel with a white border and a stack of text lines,
 * sized to fit the text. setText copies the lines and invalidates. onMeasure replaces the parent's
 * proposed size with the content size from measureContent. onDraw measures every line again with
 * the same FileNames.measureText call and textSize, so the drawn lines line up with the measured
 * size.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PanoramaWidgetInfo extends View {
    Paint paint;

    boolean visible = true;
    float density = getResources().getDisplayMetrics().density;
    ArrayList<String> lines = new ArrayList<>();
    /**
     * Sizes are pixels scaled by density, e.g. at density 2 the text is 28 px, each padding is 10
     * px and the line spacing is 4 px.
     */
    float textSize = 14 * density;
    float paddingX = 5 * density;
    float paddingY = 5 * density;
    float lineSpacing = 2 * density;

    public PanoramaWidgetInfo(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint(context);
    }

    void measureContent() {
        float textWidth = 0.0f;
        float textHeight = 0.0f;

        // Width is the widest line. Height adds each line's height plus lineSpacing, so spacing
        // also follows the last line. With no lines the view measures 2*paddingX by 2*paddingY.
        for (int i = 0; i < this.lines.size(); i++) {
            FileNames.Bounds lineTextSize = FileNames.measureText(this.paint, this.lines.get(i), textSize);
            if (textWidth < lineTextSize.width)
                textWidth = lineTextSize.width;
            textHeight += lineTextSize.height + lineSpacing;
        }

        float measuredWidth = textWidth + 2 * paddingX;
        float measuredHeight = textHeight + 2 * paddingY;
        // The float sums are truncated to int, dropping any fractional pixel.
        this.setMeasuredDimension((int) measuredWidth, (int) measuredHeight);
    }

    void initPaint(Context context) {
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With visible false the view keeps its measured size but draws nothing.
        if (visible == false) return;

        int fillColor = Color.argb(127, 255, 255, 255);
        int strokeColor = Color.WHITE;

        int w = this.getWidth();
        int h = this.getHeight();
        RectF rectF = FileNames.makeRectF(0, 0, w, h);

        // One Paint is reused in three passes: fill, stroke of the same rounded rect, then text.
        // Each pass sets the style, colour and stroke width it needs.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRoundRect(rectF, 5 * density, 5 * density, paint);
        paint.setColor(strokeColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1 * density);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, 5 * density, 5 * density, paint);

        int textColor = Color.argb(127, 16, 16, 16);

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(textColor);
        paint.setStrokeWidth(0.0f);
        // y is the top of the current line. drawText takes a baseline, so the line's measured
        // height is added, e.g. with paddingY 10 and height 20 the first baseline is at 30 and the
        // next line's top at 30 plus lineSpacing.
        float y = paddingY;
        for (int i = 0; i < this.lines.size(); i++) {
            FileNames.Bounds thisSize = FileNames.measureText(paint, this.lines.get(i), textSize);
            canvas.drawText(lines.get(i), paddingX, y + thisSize.height, paint);
            y += thisSize.height + lineSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size from super.onMeasure is overwritten by the content size, so the parent's
        // constraints do not limit it.
        measureContent();
    }

    void setText(ArrayList<String> lines) {
        // The list is copied, so later changes to the caller's list do not change what is drawn.
        this.lines = new ArrayList<>(lines);
        invalidate();
    }

} // End Of Class
