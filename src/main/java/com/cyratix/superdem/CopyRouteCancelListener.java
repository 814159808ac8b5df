/*
 * Does-nothing handler for the no button of the copy-route prompt; the click only closes the
 * dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyRouteCancelListener implements DialogInterface.OnClickListener {
    final CopyRouteTask task;

    CopyRouteCancelListener(final CopyRouteTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
