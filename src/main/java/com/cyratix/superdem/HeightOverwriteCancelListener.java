/*
 * Does-nothing handler for the no button of the altitude-overwrite prompt; the click only closes
 * the dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class HeightOverwriteCancelListener implements DialogInterface.OnClickListener {
    final HeightOverwriteTask task;

    HeightOverwriteCancelListener(final HeightOverwriteTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
