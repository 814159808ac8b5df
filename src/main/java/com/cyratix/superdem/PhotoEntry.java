package com.cyratix.superdem;

import android.net.Uri;

import java.util.Date;

//画像を一時保管するクラス
final class PhotoEntry{
    /**
     * Holds one image with its capture data until it is handled; all fields are set once by the
     * constructor.
     */
    Uri uri;
    Date date;
    int count;
    double altitude;
    FileNames.ValueTriple mode;
    double heading;

    public PhotoEntry(Uri uri, Date date, int count, double altitude, FileNames.ValueTriple mode, double heading){
        this.uri = uri;
        this.date = date;
        this.count = count;
        this.altitude = altitude;
        this.mode = mode;
        this.heading = heading;
    }
}//End of class
