package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class TrackListCleanupConfirmListener implements DialogInterface.OnClickListener {
    final TrackListCleanupDialog dialog;

    TrackListCleanupConfirmListener(TrackListCleanupDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Backs up the track first; both branches below restore it before going on.
        dialog.menuAction.owner.trackSession.trackStore.backupTrack(dialog.menuAction.trackKey);
        AlertDialog.Builder alertDia;
        // Cleanup goes ahead only when TrackSmoother.hasPositivePoint accepts the track; otherwise
        // the user is told it was not recorded by this app.
        if (TrackSmoother.hasPositivePoint(dialog.menuAction.owner.trackSession.trackStore.tracks.get(dialog.menuAction.trackKey))) {
            dialog.menuAction.owner.trackSession.trackStore.restoreTrack(dialog.menuAction.trackKey);
            // A return of -1 means creation failed, and the error notice is shown; any other value
            // is the new track's index.
            int newIndex = dialog.menuAction.owner.
                    trackSession.trackStore.createTrack(dialog.menuAction.trackKey, "");
            if (newIndex != -1) {
                dialog.menuAction.owner.selectTrack(newIndex, false);
                dialog.menuAction.owner.refreshTrackViews();
                // Prefixes the source track's name and hides it, then copies its points into the
                // new track. Everything is saved before the notice.
                dialog.menuAction.owner.trackSession.trackStore.tracks.get(dialog.menuAction.trackIndex).name =
                        "(オリジナル)" + dialog.menuAction.owner.trackSession.trackStore.tracks.get(dialog.menuAction.trackIndex).name;
                dialog.menuAction.owner.trackSession.trackStore.setVisible(dialog.menuAction.trackIndex, false);
                dialog.menuAction.owner.trackSession.recorder.replaceTrackPoints(newIndex, -1, dialog.menuAction.trackIndex);
                dialog.menuAction.owner.trackSession.trackStore.saveTracks();
                alertDia = new AlertDialog.Builder(dialog.menuAction.activity,
                        R.style.StandardAlertDialog)
                        .setTitle("処理完了")
                        .setMessage("処理したトラックを新しく作成しました。\n[トラック一覧]で確認してください。");
            } else {
                alertDia = new AlertDialog.Builder(dialog.menuAction.activity,
                        R.style.StandardAlertDialog)
                        .setTitle("処理できません")
                        .setMessage("処理中に問題が発生しました。");
            }
        } else {
            dialog.menuAction.owner.trackSession.trackStore.restoreTrack(dialog.menuAction.trackKey);
            alertDia = new AlertDialog.Builder(dialog.menuAction.activity,
                    R.style.StandardAlertDialog)
                    .setTitle("処理できません")
                    .setMessage("このトラックは[スーパー地形]で記録したトラックでないため、クリーンナップ処理はできません。");
        }
        // Each branch only builds the notice; the OK button and show() are added once here.
        alertDia.setPositiveButton("OK", null).show();
    }
}
