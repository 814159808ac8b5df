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
        // Recording is switched on before the offline check, so it is on whether or not the
        // offline warning is later accepted.
        dialog.menuAction.owner.app.recorder.setRecording(true);
        // Offline, a warning must be accepted first: missing elevation data can skew the estimated
        // time.
        if (dialog.menuAction.owner.settings.offline) {
            new AlertDialog.Builder(dialog.menuAction.activity,
                    R.style.StandardAlertDialog)
                    .setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できないので、推定時間に大きなズレが生じることがあります。つづけますか？")
                    .setPositiveButton("はい", new ReverseOfflineConfirmListener(this))
                    .setNegativeButton("いいえ", new ReverseOfflineCancelListener(this))
                    .show();
        } else {
            // Online, the reversal runs right away, using the track index rather than the key.
            dialog.menuAction.owner.reverseTrack(dialog.menuAction.option);
        }
    }
}
