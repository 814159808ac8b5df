package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class JoinTrackConfirmListener implements DialogInterface.OnClickListener {
    final JoinTrackDialog dialog;

    JoinTrackConfirmListener(JoinTrackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The gap is removed from the store before the map redraws the track. The view is
        // then marked dirty and refreshed to show the single track.
        dialog.menuAction.owner.app.trackStore.clearSegmentBreaks(dialog.menuAction.index);
        dialog.menuAction.owner.app.mapControl.refreshTracksAt(dialog.menuAction.index);
        dialog.menuAction.owner.adapter.dirty = true;
        dialog.menuAction.owner.refreshAfterTrackChange();
        // Done notice; its OK button has no listener and only closes it.
        new AlertDialog.Builder(dialog.menuAction.activity,
                R.style.StandardAlertDialog)
                .setTitle("停止前後をつなげる")
                .setMessage("完了しました。")
                .setPositiveButton("OK", null)
                .show();
    }
}
