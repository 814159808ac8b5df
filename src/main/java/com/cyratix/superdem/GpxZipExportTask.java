/*
 * Runs on the folder thread. It writes the folder's JSON into the $$$ staging folder under the app
 * cache, gathers the indices of matching waypoints (point mode) or tracks (other modes), and hands
 * them to GpxExporter.export. A GpxZipExportCallback then zips and shares the staging contents. If
 * exportJson reports failure, progress.postExportFailure reports it instead.
 */
package com.cyratix.superdem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

class GpxZipExportTask implements Runnable {

    final GpxZipExportOption option;
    final ProgressDialog progress;

    GpxZipExportTask(GpxZipExportOption o, ProgressDialog p){
        option = o;
        progress = p;
    }

    @Override
    public void run() {

        GpxExporter gpx = new GpxExporter(option.menu.context);
        // Staging folder under the cache root; GpxZipExportCallback zips everything directly
        // inside it and then deletes it.
        String stagingFolderName = "$$$";
        final String name = option.menu.owner.app.model.tree.getName(option.menu.folderId);
        String jsonName;
        // Each extension is appended unless the name already ends with it, ignoring case. "Walk"
        // gives Walk.json, Walk.gpx and Walk.zip; "x.gpx" gives x.gpx.json, x.gpx and x.gpx.zip.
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
        // Cache directory of the application context from AppContext, not of the activity.
        File cacheRoot = AppContext.getInstance().getContext().getCacheDir();
        File temp = new File(cacheRoot, stagingFolderName);
        // exportJson fills folderIds. Items whose category is a key are then picked by index.
        if (gpx.exportJson(jsonName, stagingFolderName, cacheRoot.getAbsolutePath(), option.menu.folderId, folderIds, option.menu.owner.folderList.displayMode).success) {
            ArrayList<Integer> itemIndices = new ArrayList<>();
            // display mode 2: points
            if (option.menu.owner.folderList.displayMode == 2) {
                // Whether an item is included depends only on whether its category is a key; get
                // returns null for any other category, and that item is skipped.
                for (int i = 0; i < option.menu.owner.app.model.waypoints.size(); i++) {
                    if (folderIds.get(option.menu.owner.app.model.waypoints.get(i).category) != null) {
                        itemIndices.add(i);
                    }
                }
            } else {
                for (int i = 0; i < option.menu.owner.app.model.tracks.size(); i++) {
                    if (folderIds.get(option.menu.owner.app.model.tracks.get(i).category) != null) {
                        itemIndices.add(i);
                    }
                }
            }
            // The callback gets cacheRoot, zipName and temp, so it can build cache/zip/<zipName>
            // from the staging folder.
            ResultCallback<android.net.Uri> callback = new GpxZipExportCallback(this, cacheRoot, zipName, temp);
            // The item flag after the display mode is true only in point mode.
            gpx.export(gpxName, stagingFolderName, cacheRoot.getAbsolutePath(), itemIndices,
                    option.menu.owner.folderList.displayMode, true, option.menu.owner.folderList.displayMode == 2, progress, callback);
        } else {
            progress.postExportFailure(option.menu.context);
        }

    }

}
