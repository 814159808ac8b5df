package com.cyratix.superdem;

import android.graphics.PointF;

// Callback Interface
interface PointListener {
    /**
     * Receives the hue (0 to 1) HueColorPicker picked, together with the touched point.
     */
    public  void onPoint(float hue, PointF point);
}
