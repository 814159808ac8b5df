/*
 * Runs on the folder thread to build a GPX+ZIP export with photos. It clears and recreates
 * gpx.cacheRoot() with a tempzip staging folder inside, writes the folder's JSON there, and
 * collects the indices of waypoints whose category is a key of folderIds. When
 * allowExternalWrite[0] is true, it calls exportZip with a PhotoSizeChooser that later offers the
 * size choice. Otherwise a notice says the feature is unavailable, and a failed JSON export brings
 * an error dialog.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

class PhotoZipExportTask implements Runnable {

    final PhotoZipExportOption option;
    final ProgressDialog progress;

    PhotoZipExportTask(PhotoZipExportOption option, ProgressDialog progress){
        this.option = option;
        this.progress = progress;
    }

    @Override
    public void run() {

        GpxExporter gpx = new GpxExporter(option.menu.context);
        String tempFolderName = "tempzip";
        final String name = option.menu.owner.app.model.tree.getName(option.menu.folderId);
        String jsonName;
        // Extensions follow the same rule as GpxZipExportTask: appended unless the name already ends with them,
        // ignoring case.
        if (!name.toLowerCase().endsWith(".json")) {
            jsonName = name + ".json";    // add extension
        } else {
            jsonName = name;
        }
        String gpxName;
        if (!name.toLowerCase().endsWith(".gpx")) {
            gpxName = name + ".gpx";    // add extension
        } else {
            gpxName = name;
        }
        String zipName;
        if (!name.toLowerCase().endsWith(".zip")) {
            zipName = name + ".zip";    // add extension
        } else {
            zipName = name;
        }

        HashMap<Integer, Boolean> folderIds = new HashMap<>();
        // The whole cache root is deleted and recreated on each run. An exception from deletePath
        // is swallowed, but it also skips the mkdirs in the same block.
        File cacheRoot = new File(gpx.cacheRoot());
        try {
            FileNames.deletePath(cacheRoot.getAbsolutePath());
            cacheRoot.mkdirs();
        } catch (Exception e) {
        }
        // Staging folder that exportJson and exportZip write into; PhotoSizeCallback deletes it
        // after a size is chosen.
        File temp = new File(cacheRoot, tempFolderName);
        try {
            FileNames.deletePath(temp.getAbsolutePath());
            temp.mkdirs();
        } catch (Exception e) {
        }
        new FileNames.StringResult(false, "");

        if (gpx.exportJson(jsonName, tempFolderName, cacheRoot.getAbsolutePath(), option.menu.folderId, folderIds, option.menu.owner.folderList.displayMode).success) {
            // Only waypoints are scanned, whatever the display mode; ExportMenu offers this option
            // only in point mode.
            ArrayList<Integer> waypointIndexes = new ArrayList<>();
            for (int i = 0; i < option.menu.owner.app.model.waypoints.size(); i++) {
                if (folderIds.get(option.menu.owner.app.model.waypoints.get(i).category) != null) {
                    waypointIndexes.add(i);
                }
            }
            // zipName and temp go to the chooser so the chosen file can be renamed and the staging
            // folder removed afterwards.
            ResultCallback<java.io.File[]> callback = new PhotoSizeChooser(this, zipName, temp);
            // Set in onCreate from the isAllowedExternalWrite extra, true when the extra is
            // absent.
            if (option.menu.owner.allowExternalWrite[0]) {
                gpx.exportZip(gpxName, tempFolderName, waypointIndexes, true,
                        option.menu.owner.folderList.displayMode == 2, progress, callback);
            } else {
                // The progress dialog is closed before the notice because exportZip, which would
                // lead to it being closed later, is not called.
                progress.finish();
                (new AlertDialog.Builder(option.menu.context, R.style.StandardAlertDialog))
                        .setTitle("写真ストレージへのアクセス権限")
                        .setMessage("写真ストレージへのアクセス権限がないため、この機能は使用できません\n[設定]アプリで、ストレージへのアクセスを許可してください")
                        .setPositiveButton("OK", new PhotoPermissionDismissListener(this)).show();
            }
        } else {
            // This runs on the folder thread; the dialogs belong on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                progress.finish();
                (new AlertDialog.Builder(option.menu.context, R.style.StandardAlertDialog))
                        .setTitle("エクスポート")
                        .setMessage("エクスポートに失敗しました")
                        .setPositiveButton("OK", null).show();
            });
        }

    }

}
