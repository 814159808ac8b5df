/*
 * Does-nothing handler for the no button of the reverse-route prompt; the click only closes the
 * dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseCancelListener implements DialogInterface.OnClickListener {
    final ReverseRouteTask task;

    ReverseCancelListener(final ReverseRouteTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
