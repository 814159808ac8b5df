/*
 * Handles the yes button of the stop-navigation dialog: it clears stored state through
 * storage.clearState() first, and only then reports the start index with setStartNaviResult.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NaviStopConfirmListener implements DialogInterface.OnClickListener {
    final NaviStopAction stop;

    NaviStopConfirmListener(NaviStopAction n) {
        stop = n;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        stop.start.owner.app.storage.clearState();
        stop.start.owner.setStartNaviResult(stop.start.index);
    }
}
