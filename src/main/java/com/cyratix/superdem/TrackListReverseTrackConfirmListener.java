/*
 * Handles "はい" on the reverse-track question. It clears the route selection, then either asks for
 * an offline confirmation or reverses the track straight away. When settings.showLabels is on, a
 * warning is shown that elevation data is missing offline outside downloaded areas.
 * ReverseOfflineConfirmListener or ReverseOfflineCancelListener then take over.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class TrackListReverseTrackConfirmListener implements DialogInterface.OnClickListener {
    final TrackListReverseTrackDialog dialog;

    TrackListReverseTrackConfirmListener(TrackListReverseTrackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The selection is cleared before the offline check, whether or not the
        // offline warning is later accepted.
        dialog.menuAction.owner.app.mapControl.clearRouteSelection(true);
        // The offline warning depends only on showLabels, not on the current network state.
        if (dialog.menuAction.owner.settings.showLabels) {
            new AlertDialog.Builder(dialog.menuAction.activity,
                    R.style.StandardAlertDialog)
                    .setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できないので、推定時間に大きなズレが生じることがあります。つづけますか？")
                    .setPositiveButton("はい", new ReverseOfflineConfirmListener(this))
                    .setNegativeButton("いいえ", new ReverseOfflineCancelListener(this))
                    .show();
        } else {
            // With no warning needed, owner.reverseTrack builds the reversed track at once from
            // menuAction.option.
            dialog.menuAction.owner.reverseTrack(dialog.menuAction.option);
        }
    }
}
