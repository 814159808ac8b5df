/*
 * Draws a translucent white vertical line down the full height of the view, just left of the
 * middle, to mark the centre of the panorama view. The path is reused and reset after each draw,
 * so each frame starts from an empty path.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PanoramaWidgetCenter extends View
{
    Paint paint;
    boolean visible = true;

    Path crossPath = new Path();

    public PanoramaWidgetCenter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    void init(Context context){
        paint = new Paint();
        float density = getResources().getDisplayMetrics().density;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(visible == false){
            return;
        }
        int centerColor = Color.argb(0x7f, 0xff, 0xff, 0xff);
        float density = getResources().getDisplayMetrics().density;
        if(visible)
        {
            paint.setColor(centerColor);
            paint.setAntiAlias(true);
            // A stroke 4dp wide is centred 2dp left of the middle, so the line spans from 4dp left of
            // centre up to the centre.
            paint.setStrokeWidth(2*2*density);
            paint.setStyle(Paint.Style.STROKE);
            crossPath.moveTo(getWidth()/2.0f - 2*density, 0);
            crossPath.lineTo(getWidth()/2.0f - 2*density, getHeight());
            canvas.drawPath(crossPath, paint);
            crossPath.reset();
        }
    }

}
