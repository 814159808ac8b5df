/*
 * Click handler that does nothing, unlike TrackSegConvertConfirmListener, which holds the same
 * ConvertToPointAction but turns the track point into a waypoint.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class TrackSegConvertCancelListener implements DialogInterface.OnClickListener {
    final ConvertToPointAction owner;

    TrackSegConvertCancelListener(ConvertToPointAction action) {
        this.owner = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
