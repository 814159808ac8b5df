/*
 * Starts a GPX+ZIP export. It shows a "出力中" progress dialog with showCancel off, then posts a
 * GpxZipExportTask to the owner's folder-thread handler.
 */
package com.cyratix.superdem;

import android.app.FragmentManager;

class GpxZipExportOption implements ValueProvider<Boolean> {

    final ExportMenu menu;

    GpxZipExportOption(ExportMenu m){
        menu = m;
    }

    @Override
    public Boolean get() {

        FragmentManager fm = menu.owner.getFragmentManager();

        ProgressDialog newFragment = new ProgressDialog();
        newFragment.title = "出力中";
        newFragment.showCancel = false;
        newFragment.show(fm, "L");

        menu.owner.handler.post(new GpxZipExportTask(this, newFragment));

        return true;
    }

}
