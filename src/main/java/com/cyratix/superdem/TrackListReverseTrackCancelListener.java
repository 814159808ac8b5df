/*
 * Handles the "いいえ" button of the reverse-track question by doing nothing, so no reversed track is
 * created.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class TrackListReverseTrackCancelListener implements DialogInterface.OnClickListener {
    final TrackListReverseTrackDialog dialog;

    TrackListReverseTrackCancelListener(TrackListReverseTrackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
