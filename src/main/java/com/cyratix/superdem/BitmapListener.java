package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

interface BitmapListener{
    /**
     * Delivers a photo PhotoListView shows, with its date, a style, its heading and the slide direction.
     */
    void onBitmapReady(Bitmap bitmap, Date date, int style, double heading, int direction);
}
