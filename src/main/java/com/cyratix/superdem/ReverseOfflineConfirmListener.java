/*
 * Reverses the track once the user accepts the offline warning. It reaches the owner through the
 * confirm listener's dialog and its menu action.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseOfflineConfirmListener implements DialogInterface.OnClickListener {
    final TrackListReverseTrackConfirmListener confirmListener;

    ReverseOfflineConfirmListener(TrackListReverseTrackConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Unlike the altitude path, this passes the menu action's option, not its index, to
        // reverseTrack.
        confirmListener.dialog.menuAction.owner.reverseTrack(confirmListener.dialog.menuAction.option);
    }
}
