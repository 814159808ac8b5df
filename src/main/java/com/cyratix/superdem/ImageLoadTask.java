/*
 * Background job for one tile, posted to SmartPhotoView's handler thread. It keeps the tile index,
 * target height, density and maximum width, and starts an asynchronous load. The load's callback
 * carries this task through to ImageLoadUiUpdate, which uses these values to size the tile.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.net.Uri;

class ImageLoadTask implements Runnable {
    final SmartPhotoView photoView;
    final int position;
    final int imageHeight;
    final float density;
    final Activity activity;
    final Uri uri;
    final int maxWidth;

    ImageLoadTask(SmartPhotoView photoView, int position, int imageHeight, float density, Activity activity, Uri uri, int maxWidth) {
        this.photoView = photoView;
        this.position = position;
        this.imageHeight = imageHeight;
        this.density = density;
        this.activity = activity;
        this.uri = uri;
        this.maxWidth = maxWidth;
    }

    @Override
    public void run() {
        ImageLoadCallback callback = new ImageLoadCallback(this);
        PhotoListView.loadPhotoAsync(activity, uri, maxWidth, callback);
    }
}
