/*
 * Receives a loaded photo, possibly on a worker thread, and posts an ImageLoadUiUpdate to the main
 * looper so that views are only touched on the UI thread.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

class ImageLoadCallback implements com.cyratix.superdem.ResultCallback<LoadedPhoto>{
    final ImageLoadTask task;

    ImageLoadCallback(ImageLoadTask task) {
        this.task = task;
    }

    @Override
    public void onResult(LoadedPhoto result) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ImageLoadUiUpdate(this, result));
    }
}
