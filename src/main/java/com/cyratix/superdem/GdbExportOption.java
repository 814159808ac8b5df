/*
 * Starts a GDB export. It shows a "出力中" progress dialog with showCancel off, then posts a
 * GdbExportTask to the owner's folder-thread handler so the file is written off the main thread.
 */
package com.cyratix.superdem;

import android.app.FragmentManager;

class GdbExportOption implements ValueProvider<Boolean> {

    final ExportMenu menu;

    GdbExportOption(ExportMenu m){
        menu = m;
    }

    @Override
    public Boolean get() {

                FragmentManager fm = menu.owner.getFragmentManager();

                ProgressDialog progress = new ProgressDialog();
                progress.title = "出力中";
                progress.showCancel = false;
                progress.show(fm, "L");

                menu.owner.handler.post(new GdbExportTask(this, progress));

        return true;
    }

}
