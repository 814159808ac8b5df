/*
 * Acts on the confirmed reverse-track request. It clears the route selection and leaves edit mode,
 * then builds the reversed copy of the selected track through the activity. When
 * settings.showLabels is set, it first asks a second question about offline use.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ReverseTrackConfirmListener implements android.content.DialogInterface.OnClickListener {
    final ReverseTrackDialog reverseDialog;

    ReverseTrackConfirmListener(ReverseTrackDialog reverseDialog) {
        this.reverseDialog = reverseDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // These two steps happen before the branch. They have already taken effect even if the
        // user then declines the offline question.
        this.reverseDialog.convertOptions.activity.app.mapControl.clearRouteSelection(true);
        this.reverseDialog.convertOptions.activity.setEditMode(false);
        // If settings.showLabels is true, the track is built only when
        // ReverseTrackOfflineConfirmListener runs. Otherwise it is built right away at the else
        // branch.
        if(this.reverseDialog.convertOptions.activity.settings.showLabels) {
            new AlertDialog.Builder(this.reverseDialog.convertOptions.context, R.style.StandardAlertDialog)
                    .setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できないので、推定時間に大きなズレが生じることがあります。つづけますか？")
                    .setPositiveButton("はい", new ReverseTrackOfflineConfirmListener(this))
                    .setNegativeButton("いいえ", new ReverseTrackOfflineCancelListener(this))
                    .show();
        }else {
            // Takes the same call the offline confirmation makes, with the index of the track
            // chosen in the conversion menu.
            this.reverseDialog.convertOptions.activity.createReverseTrack(this.reverseDialog.convertOptions.index);
        }

    }
}
