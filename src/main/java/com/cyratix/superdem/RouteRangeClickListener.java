/*
 * Handles a pick in RouteRangeDialog's list by asking the track editor to show selection info for
 * a span.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class RouteRangeClickListener implements DialogInterface.OnClickListener {
    final RouteRangeDialog dialog;
    RouteRangeClickListener(RouteRangeDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case 0:
                this.dialog.activity.trackEditor.showSelectionInfo(0, this.dialog.index);
                break;
            case 1:
                // Runs from the chosen index to the last segment, e.g. index 3 with 10 segments
                // gives 3 to 9; the cancel item at position 2 falls to default and does nothing.
                this.dialog.activity.trackEditor.showSelectionInfo(this.dialog.index, this.dialog.activity.trackEditor.segments.size() - 1);
                break;
            default:
                break;
        }
    }
}
