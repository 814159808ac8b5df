/*
 * Asks whether the track should be converted into a cross section. Both button listeners get this
 * object, so the confirm side can reach the owner's stores and the index.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ToCrossSectionDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    ToCrossSectionDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("断面図へ変換")
                .setMessage("トラックを断面図に変換しますか?")
                .setPositiveButton("はい",
                        new ToCrossSectionConfirmListener(this))
                .setNegativeButton("いいえ", new ToCrossSectionCancelListener(this))
                .show();
        // True is returned right after show(), whatever the user chooses.
        return true;
    }
}
