/*
 * Handles the "いいえ" button of the track-to-route question by doing nothing, so no route is created
 * and the track stays as it is.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class TrackListToRouteCancelListener implements DialogInterface.OnClickListener {
    final TrackListToRouteDialog dialog;

    TrackListToRouteCancelListener(TrackListToRouteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
