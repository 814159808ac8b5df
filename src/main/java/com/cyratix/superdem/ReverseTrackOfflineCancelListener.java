/*
 * Handles the "いいえ" answer to the offline warning; nothing happens, so no reversed track is made.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseTrackOfflineCancelListener implements DialogInterface.OnClickListener{
    final ReverseTrackConfirmListener reverseConfirm;
    ReverseTrackOfflineCancelListener(ReverseTrackConfirmListener reverseConfirm){
        this.reverseConfirm = reverseConfirm;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do Nothing.
    }
}
