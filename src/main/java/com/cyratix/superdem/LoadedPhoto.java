package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A photo read by PhotoListView: the bitmap (null when only the information was read), the date
 * it was taken, its EXIF orientation, the camera bearing in degrees and the position as
 * (latitude, longitude, altitude), with -9999 for what is unknown.
 */
final class LoadedPhoto {
    Bitmap bitmap;
    Date date;
    int orientation;
    double bearing;
    FileNames.ValueTriple location;

    public LoadedPhoto(Bitmap bitmap, Date date, int orientation, double bearing, FileNames.ValueTriple location) {
        this.bitmap = bitmap;
        this.date = date;
        this.orientation = orientation;
        this.bearing = bearing;
        this.location = location;
    }
}
