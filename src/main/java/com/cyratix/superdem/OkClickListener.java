/*
 * Handles the OK button of the dialog shown when restoring finds no photo; it does nothing, so the
 * button only closes the dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    final RestoreFromDateTask task;

    OkClickListener(RestoreFromDateTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        return;
    }
}
