/*
 * Runs on the folder thread. It builds the .gdb file name from the folder name and exports that
 * folder in the current display mode through GdbExporter.saveFile. The result is then posted to
 * the main looper as a GdbExportDone, which closes the progress dialog and shares the file or
 * reports the outcome.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

class GdbExportTask implements Runnable {

    final GdbExportOption option;
    final ProgressDialog progress;

    GdbExportTask(GdbExportOption o, ProgressDialog p){
        option = o;
        progress = p;
    }

    @Override
    public void run() {

        GdbExporter gdb = new GdbExporter();
        gdb.app = option.menu.owner.app;

        final String name = option.menu.owner.app.model.tree.getName(option.menu.folderId);
        String gdbName;
        // ".gdb" is appended unless the name already ends with it, ignoring case. "Trip"
        // becomes "Trip.gdb"; "Trip.GDB" stays as is.
        if (!name.toLowerCase().endsWith(".gdb")) {
            gdbName = name + ".gdb";    // add extension
        } else {
            gdbName = name;
        }

        HashMap<Integer, Boolean> nodes = new HashMap<>();
        // Only the chosen folder id is put into the map passed to saveFile.
        nodes.put(option.menu.folderId, true);
        final FileNames.FlagPairText result
                = gdb.saveFile(gdbName, nodes, option.menu.owner.folderList.displayMode, 0, false);
        // GdbExportDone closes the progress dialog and shows dialogs, so it is posted to the main
        // thread instead of run here.
        new Handler(Looper.getMainLooper()).post(new GdbExportDone(this, result));

    }

}
