package com.cyratix.superdem;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * One cell of PlayPhotoListView: whether its thumbnail has been loaded, its bounds in content
 * coordinates, the thumbnail button, the date label and the background view.
 */
final class PhotoItem {
    boolean loaded;
    Rect bounds;
    ImageButton thumbnail;
    TextView dateText;
    View background;

    public PhotoItem(boolean loaded, Rect bounds, ImageButton thumbnail, TextView dateText, View background) {
        this.loaded = loaded;
        this.bounds = bounds;
        this.thumbnail = thumbnail;
        this.dateText = dateText;
        this.background = background;
    }
}
