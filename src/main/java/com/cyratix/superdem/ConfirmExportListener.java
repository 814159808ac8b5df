/*
 * Handles the positive button of the same dialog. It wraps itself in a StartRecordingTask and
 * hands that to checkRecordingInterval, which runs it once the warnings are accepted or not
 * needed.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConfirmExportListener implements DialogInterface.OnClickListener {
    final ExportOptionsTask owner;

    ConfirmExportListener(ExportOptionsTask owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StartRecordingTask startRecordingTask=new StartRecordingTask(this);
        this.owner.dialog.checkRecordingInterval(this.owner.activity, startRecordingTask);
    }
}
