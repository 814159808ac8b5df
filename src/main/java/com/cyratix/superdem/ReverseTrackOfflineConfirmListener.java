/*
 * Handles the "はい" answer to the offline warning by building the reversed copy. It follows the
 * listener chain back to the activity and the track index chosen in the conversion menu.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseTrackOfflineConfirmListener implements  DialogInterface.OnClickListener{
    final ReverseTrackConfirmListener reverseConfirm;
    ReverseTrackOfflineConfirmListener(ReverseTrackConfirmListener reverseConfirm){
        this.reverseConfirm = reverseConfirm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.reverseConfirm.reverseDialog.convertOptions.activity.createReverseTrack(this.reverseConfirm.reverseDialog.convertOptions.index);
    }
}
