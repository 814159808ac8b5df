/*
 * Handles a pick in TrackRangeDialog's list by asking the route point editor to show range info
 * for a span of route points.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class TrackRangeClickListener implements DialogInterface.OnClickListener {
    final TrackRangeDialog dialog;
    TrackRangeClickListener(TrackRangeDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case 0:
                this.dialog.activity.routePointEditor.showRangeInfo(0, this.dialog.index);
                break;
            case 1:
                // Runs from the chosen index to the last route point, e.g. index 4 of 12 points
                // gives 4 to 11; the cancel item at position 2 does nothing.
                this.dialog.activity.routePointEditor.showRangeInfo(this.dialog.index, this.dialog.activity.routePointEditor.routePoints.size() - 1);
                break;
            default:
                break;
        }
    }
}
