/*
 * Asks whether the parts of a track split by recording stops should be merged into one, warning
 * that this cannot be undone. Both button listeners get this object so they can reach the menu
 * action.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class JoinTrackDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    JoinTrackDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("停止前後をつなげる")
                .setMessage("トラック記録を停止した前後をつなげて一本のトラックにしますか?\n元には戻せません。")
                .setPositiveButton("はい",
                        new JoinTrackConfirmListener(this))
                .setNegativeButton("いいえ", new JoinTrackCancelListener(this))
                .show();
        // This is returned as soon as the dialog is shown, before the user answers.
        return true;
    }
}
