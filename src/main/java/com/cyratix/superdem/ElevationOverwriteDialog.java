/*
 * Asks whether a track's altitudes should be replaced with values from elevation data. It passes
 * itself to both button listeners so they can reach the menu action's activity, owner and index.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ElevationOverwriteDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    ElevationOverwriteDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("標高値の書き換え")
                .setMessage("トラックの標高値を、標高データの値で書き換えますか?")
                .setPositiveButton("はい",
                        new ElevationOverwriteConfirmListener(this))
                .setNegativeButton("いいえ", new ElevationOverwriteCancelListener(this))
                .show();
        // show() returns before any button is pressed, so true comes back whatever the user later
        // answers.
        return true;
    }
}
