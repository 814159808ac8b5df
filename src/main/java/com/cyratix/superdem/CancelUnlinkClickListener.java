/*
 * Handles the negative button of the unlink confirmation dialog; it does nothing, so the photo
 * list is left unchanged.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelUnlinkClickListener implements DialogInterface.OnClickListener {
    final UnlinkPhotoAction unlinkAction;

    CancelUnlinkClickListener(UnlinkPhotoAction unlinkAction) {
        this.unlinkAction = unlinkAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do Nothing
    }
}
