/*
 * Does-nothing handler for the no button of the convert-to-track prompt; the click only dismisses
 * the dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConvertToTrackCancelListener implements DialogInterface.OnClickListener {
    final ConvertToTrackTask task;

    ConvertToTrackCancelListener(final ConvertToTrackTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
