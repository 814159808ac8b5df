/*
 * Handles the negative button of the offline warning shown before reversing a track. It does
 * nothing, so the track is not reversed.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseOfflineCancelListener implements DialogInterface.OnClickListener {
    final TrackListReverseTrackConfirmListener confirmListener;

    ReverseOfflineCancelListener(TrackListReverseTrackConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
