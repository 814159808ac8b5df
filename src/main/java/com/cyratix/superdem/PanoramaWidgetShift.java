/*
 * Shows an arrow image under a button and acts as a panel whose on-screen rectangle is reported to
 * a RectListener. The owner sets app and the listener before use. setDirection picks which arrow
 * bitmap shows. setPanelVisible drives the show and hide calls to the listener.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Button that reports the current direction to the listener while the panoramaRenderer is in phase 1.
 */
public class PanoramaWidgetShift extends FrameLayout {
    private RectListener listener = null;

    boolean visible = true;
    SuperDemApplication app = null;
    /**
     * 1 means forward. Any other value shows the backward arrows. It starts at 1 to match the
     * forward bitmap that initViews sets.
     */
    int direction = 1;
    ImageView image = null;
    Button button = null;
    Bitmap forwardBitmap;
    Bitmap backwardBitmap;

    public PanoramaWidgetShift(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Both bitmaps are decoded before initViews, which puts forwardBitmap into the image.
        forwardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rightleftarrows);
        backwardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.leftrightarrows);
        initViews(context);

    }

    void notifyShift() {
        PanoramaRenderer panoramaRenderer = app.panoramaRenderer;
        if (panoramaRenderer != null) {
            // With no renderer, or in any phase other than 1, a click does nothing.
            if (panoramaRenderer.phase == 1) {
                listener.onModeChanged(direction);
            }
        }
    }

    void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.panoramawidgetshift_layout, this);
        this.image = (ImageView) view.findViewById(R.id.widgetshiftImage);
        this.button = (Button) view.findViewById(R.id.widgetshiftButton);
        this.image.setImageBitmap(forwardBitmap);

        // visible is still true here, so the image and button start VISIBLE.
        int visibilityValue = View.INVISIBLE;
        if (visible) visibilityValue = View.VISIBLE;
        image.setVisibility(visibilityValue);
        button.setVisibility(visibilityValue);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyShift();
            }
        });
    }

    void setPanelVisible (boolean b) {
        this.visible = b;
        if (b) {
            Rect rect = new Rect();
            Point point = new Point();
            // getGlobalVisibleRect fills rect in screen coordinates and returns false when no part
            // is visible. In that case the listener gets no rectangle, but the view is still made
            // VISIBLE.
            boolean stat = getGlobalVisibleRect (rect, point);
            if (stat) {
                listener.onRectChanged(rect);
                // Both calls receive the same Rect, onRectChanged first and onRectSet second.
                listener.onRectSet(rect);
            }
            this.setVisibility(View.VISIBLE);
        }else {
            this.setVisibility(View.INVISIBLE);
            // Hiding calls onReset and then onDismiss, in that order. The listener must already be
            // set.
            this.listener.onReset();
            this.listener.onDismiss();
        }
    }

    void setDirection (int dir) {
        // The image changes at once. The new direction reaches the listener only on the next click
        // in phase 1.
        this.direction = dir;
        if (direction == 1) {
            image.setImageBitmap(forwardBitmap);
        } else {
            image.setImageBitmap(backwardBitmap);
        }
    }

    void setListener (RectListener listener) {
        this.listener = listener;
    }
}
