/*
 * Runs on workerThread: searches around the activity's coordinates, passing the progress dialog,
 * then posts PhotoListUpdater to the main looper so that visiblePhotos and the adapter change only
 * on the main thread.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

// workerThreadで写真検索を行うクラス
class PhotoLoadTask implements  Runnable {

    final PhotoCustomPickerActivity activity;
    final ProgressDialog progressDialog;
    /**
     * The search does not use it; PhotoListUpdater reads it for its filter.
     */
    final double radiusMeters;

    PhotoLoadTask(PhotoCustomPickerActivity activity, ProgressDialog progressDialog, double radiusMeters) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.radiusMeters = radiusMeters;
    }

    @Override
    public void run() {
        // workerThreadで行う処理
        activity.photoRepository.findPhotos(new FileNames.DoublePair(activity.latitude, activity.longitude), progressDialog);

        Handler mainHandler = new Handler(Looper.getMainLooper());       // mainThreadを使うHandler
        mainHandler.post(new PhotoListUpdater(this));
    }
}
