/*
 * Runs once GpxExporter.export has finished. It zips the staging folder into cache/zip and deletes
 * the staging folder. On success it posts GpxZipShareRunnable to the main looper; on failure it
 * closes the progress dialog and shows an error dialog.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

/**
 * Zips every file directly inside temp into cache/zip/<zipName>, unless the GPX export failed.
 */
class GpxZipExportCallback implements ResultCallback<Uri> {

    final GpxZipExportTask task;
    final File cacheRoot;
    final String zipName;
    final File temp;

    GpxZipExportCallback(GpxZipExportTask t, File root, String n, File f){
        task = t;
        cacheRoot = root;
        zipName = n;
        temp = f;
    }

    @Override
    public void onResult(Uri u) {

        // The zip folder is wiped first so it holds only this export's archive. A delete failure
        // is ignored, and mkdir then finds the folder already there.
        File zipDir = new File(cacheRoot, "zip");
        try {
            FileNames.deletePath(zipDir.getAbsolutePath());
        } catch (Exception e) {
        }
        zipDir.mkdir();
        File zipFile = new File(zipDir, zipName);
        File[] fileList;
        // listFiles gives null when temp is missing or is not a folder; the path list then stays
        // empty.
        fileList = temp.listFiles();
        ArrayList<String> filePathList = new ArrayList<>();
        if (fileList != null) {
            for (File entry : fileList) {
                filePathList.add(entry.getAbsolutePath());
            }
        }
        // u is null when the GPX file could not be written; that counts as a failure.
        boolean zipOk = u != null && KmlLoader.zipFiles(filePathList, zipFile.getAbsolutePath());
        // The staging folder is removed whether or not zipping worked, so the next export does not
        // pick up old files.
        try {
            FileNames.deletePath(temp.getAbsolutePath());
        } catch (Exception e) {
        }

        if (zipOk) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new GpxZipShareRunnable(this, zipFile));
        } else {
            // The progress dialog is closed here only on failure; on success GpxZipShareRunnable
            // closes it.
            task.progress.finish();
            String title = "出力失敗";
            String msg = "出力ができませんでした。";
            (new AlertDialog.Builder(task.option.menu.context, R.style.StandardAlertDialog))
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new GpxZipDismissListener(this)).show();
        }

    }

}
