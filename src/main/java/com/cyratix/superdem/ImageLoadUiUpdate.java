/*
 * Runs on the main thread once a tile's photo has loaded. It writes the photo's date as the tile
 * title, sets the bitmap as the image button's background, and resizes the button to the bitmap's
 * aspect ratio at the task's height. A null photo changes nothing.
 */
package com.cyratix.superdem;

import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class ImageLoadUiUpdate implements Runnable {
    final ImageLoadCallback callback;
    final LoadedPhoto photo;

    ImageLoadUiUpdate(ImageLoadCallback callback, LoadedPhoto photo) {
        this.callback = callback;
        this.photo = photo;
    }

    @Override
    public void run() {
        if (photo != null) {
            // The index checks skip tiles that no longer exist, for example after rebuildViews
            // cleared the view lists while the load was still running.
            if (callback.task.position < callback.task.photoView.titleViews.size() && photo.date != null) {
                // Formats in the device's default time zone with a fixed pattern. The US locale
                // keeps the digits and separators the same whatever the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                String label = sdf.format(photo.date);
                callback.task.photoView.titleViews.get(callback.task.position).setText(label);
            }
        }
        if(photo != null) {
            if (callback.task.position < callback.task.photoView.imageButtons.size()) {
                BitmapDrawable drawable = new BitmapDrawable(callback.task.photoView.context.getResources(), photo.bitmap);
                callback.task.photoView.imageButtons.get(callback.task.position).setBackground(drawable);

                int w = 100; // ImageButtonの幅
                int h = 100; // ImageButtonの高さ

                int sw = photo.bitmap.getWidth();
                int sh = photo.bitmap.getHeight();
                // Width follows the aspect ratio: a 4000x3000 bitmap at imageHeight 300 gives
                // 4000/3000*300 = 400 pixels. The 100 defaults above are always overwritten.
                w = (int) ((float)(sw) / (float)(sh) * callback.task.imageHeight);
                h = callback.task.imageHeight;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
                // Uses the same dp margins, scaled by density, as rebuildViews, so the resized
                // button keeps its place in the cell.
                layoutParams.setMargins((int) (10 * callback.task.density), (int) (25 * callback.task.density), (int) (10 * callback.task.density), (int) (10 * callback.task.density));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                callback.task.photoView.imageButtons.get(callback.task.position).setLayoutParams(layoutParams);
            }
        }
    }
}
