package com.cyratix.superdem;

import android.graphics.PointF;

// Callback Interface
interface PointListener {
    /**
     * Receives one input point together with its pressure value.
     */
    public  void onPoint(float pressure, PointF point);
}
