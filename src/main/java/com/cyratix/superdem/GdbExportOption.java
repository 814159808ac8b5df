package com.cyratix.superdem;

import android.app.FragmentManager;

class GdbExportOption implements ValueProvider<Boolean> {

    final ExportMenu menu;

    GdbExportOption(ExportMenu m){
        menu = m;
    }

    /**
     * Shows a non-cancellable progress dialog on the main thread, then posts the export to the
     * owner's background handler.
     */
    @Override
    public Boolean get() {

                FragmentManager fm = menu.owner.getFragmentManager();

                ProgressDialog newFragment = new ProgressDialog();
                newFragment.title = "出力中";
                newFragment.showCancel = false;
                newFragment.show(fm, "L");

                menu.owner.handler.post(new GdbExportTask(this, newFragment));

        return true;
    }

}
