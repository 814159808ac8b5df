/*
 * Does-nothing handler for the no button of the offline confirmation, so the altitude overwrite is
 * dropped.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class OfflineConfirmCancelListener implements DialogInterface.OnClickListener {
    final HeightOverwriteOkListener listener;

    OfflineConfirmCancelListener(final HeightOverwriteOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
