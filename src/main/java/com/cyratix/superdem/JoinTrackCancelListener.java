/*
 * Handles the negative button of the join-track question. It does nothing, so the breaks between
 * recording stops stay in the track.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class JoinTrackCancelListener implements DialogInterface.OnClickListener {
    final JoinTrackDialog dialog;

    JoinTrackCancelListener(JoinTrackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
