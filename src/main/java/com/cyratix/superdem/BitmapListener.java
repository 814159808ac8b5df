package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

interface BitmapListener{
    /**
     * Delivers a cropped bitmap with its date, count, altitude and mode value.
     */
    void onBitmapReady(Bitmap cropped, Date date, int count, double altitude, int mode);
}
