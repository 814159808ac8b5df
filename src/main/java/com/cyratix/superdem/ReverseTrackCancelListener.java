/*
 * Handles the negative button of the reverse-track confirmation; onClick does nothing, so no track
 * is created.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseTrackCancelListener implements android.content.DialogInterface.OnClickListener {
    final ReverseTrackDialog reverseDialog;

    ReverseTrackCancelListener(ReverseTrackDialog reverseDialog) {
        this.reverseDialog = reverseDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
