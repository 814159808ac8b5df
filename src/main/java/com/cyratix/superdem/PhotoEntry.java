/*
 * Mutable record that keeps one photo's URI together with its date and numeric attributes. The
 * constructor fills every field, and the class has no other behavior.
 */
package com.cyratix.superdem;

import android.net.Uri;

import java.util.Date;

//画像を一時保管するクラス
final class PhotoEntry{
    Uri uri;
    Date date;
    int orientation;
    double direction;
    FileNames.ValueTriple mode;
    double distance;

    public PhotoEntry(Uri uri, Date date, int orientation, double direction, FileNames.ValueTriple mode, double distance){
        this.uri = uri;
        this.date = date;
        this.orientation = orientation;
        this.direction = direction;
        this.mode = mode;
        this.distance = distance;
    }
}//End of class
