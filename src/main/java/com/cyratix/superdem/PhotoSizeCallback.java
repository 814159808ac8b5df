/*
 * Handles the chosen size index. It renames that candidate to the zip name in the same folder,
 * deletes all three candidates and the staging folder, then posts sharing to the main thread.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

class PhotoSizeCallback implements ResultCallback<Integer> {

    final PhotoSizeChooser chooser;
    final java.io.File[] files;

    PhotoSizeCallback(PhotoSizeChooser chooser, java.io.File[] files){
        this.chooser = chooser;
        this.files = files;
    }

    @Override
    public void onResult(Integer i) {

        String zipFileName;
        // zipName from PhotoZipExportTask already ends in .zip, so "Hike.zip" is kept unchanged
        // here.
        if (!chooser.zipName.toLowerCase().endsWith(".zip")) {
            zipFileName = chooser.zipName + ".zip";    // add extension
        } else {
            zipFileName = chooser.zipName;
        }
        File zipFile = new File(files[i].getParent(), zipFileName);
        // Any earlier archive with the same name is deleted first so the rename has a free target.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        files[i].renameTo(zipFile);
        // After a rename, the chosen index's old path no longer exists and deleting it does
        // nothing; the other two candidates are removed. These indices assume the array holds at
        // least three files.
        files[0].delete();
        files[1].delete();
        files[2].delete();
        try {
            FileNames.deletePath(chooser.temp.getAbsolutePath());
        } catch (Exception e) {
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PhotoShareRunnable(this, zipFile));

    }

}
