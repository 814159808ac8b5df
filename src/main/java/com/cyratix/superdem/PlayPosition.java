package com.cyratix.superdem;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A photo chosen for playback: the decoded image, the time it was taken, its index in the list
 * it came from and the direction it was taken in (negative when unknown).
 */
final class PlayPosition {
    Bitmap bitmap;
    Date time;
    int index;
    double heading;

    public PlayPosition(Bitmap bitmap, Date time, int index, double heading) {
        this.bitmap = bitmap;
        this.time = time;
        this.index = index;
        this.heading = heading;
    }
}
