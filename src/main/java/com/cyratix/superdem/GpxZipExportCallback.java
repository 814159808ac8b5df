package com.cyratix.superdem;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

/**
 * Zips every file directly inside temp into cache/zip/<zipName>.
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

        File new_dir = new File(cacheRoot, "zip");
        // The zip directory is emptied first so only this archive is left in it. Delete failures
        // are ignored.
        try {
            FileNames.deletePath(new_dir.getAbsolutePath());
        } catch (Exception e) {
        }
        new_dir.mkdir();
        File new_zip = new File(new_dir, zipName);
        File[] fileList;
        fileList = temp.listFiles();
        ArrayList<String> filePathList = new ArrayList<>();
        // listFiles returns null when temp does not exist; the list then stays empty.
        if (fileList != null) {
            for (File entry : fileList) {
                filePathList.add(entry.getAbsolutePath());
            }
        }
        boolean zipOk = KmlLoader.zipFiles(filePathList, new_zip.getAbsolutePath());
        // The staging folder is removed whether or not zipping succeeded.
        try {
            FileNames.deletePath(temp.getAbsolutePath());
        } catch (Exception e) {
        }

        if (zipOk) {
            // Sharing is posted to the main looper because it closes the progress dialog and
            // starts an activity.
            Handler handlerNew = new Handler(Looper.getMainLooper());
            handlerNew.post(new GpxZipShareRunnable(this, new_zip));
        } else {
            String title = "出力失敗";
            String msg = "出力ができませんでした。";
            (new AlertDialog.Builder(task.option.menu.context, R.style.StandardAlertDialog))
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("OK", new GpxZipDismissListener(this)).show();
        }

    }

}
