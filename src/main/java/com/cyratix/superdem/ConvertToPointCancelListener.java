/*
 * Does-nothing handler for the no button of the convert-to-point prompt; the click only dismisses
 * the dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConvertToPointCancelListener implements DialogInterface.OnClickListener {
    final ConvertToPointTask task;

    ConvertToPointCancelListener(final ConvertToPointTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
