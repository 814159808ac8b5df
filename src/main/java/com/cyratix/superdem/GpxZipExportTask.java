package com.cyratix.superdem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs on the owner's folderThread. Stages files in "$$$" under the app cache directory;
 * GpxZipExportCallback zips them.
 */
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
        String tfoldername = "$$$";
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

        HashMap<Integer, Boolean> idlist = new HashMap<>();
        File cacheRoot = AppContext.getInstance().getContext().getCacheDir();
        File temp = new File(cacheRoot, tfoldername);
        // exportJson fills idlist. Items whose id is a key are then picked by index.
        if (gpx.exportJson(jsonName, tfoldername, cacheRoot.getAbsolutePath(), option.menu.folderId, idlist, option.menu.owner.folderList.displayMode).success) {
            // Holds point indexes in points mode and route indexes otherwise.
            ArrayList<Integer> routeIdx = new ArrayList<>();
            // display mode 2: points
            if (option.menu.owner.folderList.displayMode == 2) {
                for (int i = 0; i < option.menu.owner.app.model.waypoints.size(); i++) {
                    if (idlist.get(option.menu.owner.app.model.waypoints.get(i).category) != null) {
                        routeIdx.add(i);
                    }
                }
            } else {
                for (int i = 0; i < option.menu.owner.app.model.tracks.size(); i++) {
                    if (idlist.get(option.menu.owner.app.model.tracks.get(i).category) != null) {
                        routeIdx.add(i);
                    }
                }
            }
            ResultCallback<android.net.Uri> callback = new GpxZipExportCallback(this, cacheRoot, zipName, temp);
            gpx.export(gpxName, tfoldername, cacheRoot.getAbsolutePath(), routeIdx,
                    option.menu.owner.folderList.displayMode, true, option.menu.owner.folderList.displayMode == 2, progress, callback);
        }

    }

}
