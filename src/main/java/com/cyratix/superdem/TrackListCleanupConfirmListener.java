/*
 * Runs the cleanup once the user confirms it. It loads the points of the track at menuAction.index
 * and checks them with TrackSmoother.hasPositivePoint. If the track is accepted, it asks
 * trackStore.duplicateTrackWithPrefix for a copy with an empty prefix. On success it selects the
 * copy, refreshes the list, renames and hides the track at menuAction.option, and saves the table.
 * A -1 index or a rejected track gives an error notice instead. Each branch unloads the points it
 * loaded, and each path ends in one notice with an OK button.
 */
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
        // The points must be in memory for hasPositivePoint to inspect them, and both branches
        // below unload them again.
        dialog.menuAction.owner.app.trackStore.ensureLoaded(dialog.menuAction.index);
        AlertDialog.Builder alertDia;
        // Cleanup goes ahead only when TrackSmoother.hasPositivePoint accepts the track; otherwise
        // the user is told it was not recorded by this app.
        if (TrackSmoother.hasPositivePoint(dialog.menuAction.owner.app.trackStore.tracks.get(dialog.menuAction.index))) {
            dialog.menuAction.owner.app.trackStore.unloadTrackPoints(dialog.menuAction.index);
            // A result of -1 means no copy was made; any other value is the copy's index in
            // trackStore.tracks and is used for selection and redraw.
            int newIndex = dialog.menuAction.owner.
                    app.trackStore.duplicateTrackWithPrefix(dialog.menuAction.index, "");
            if (newIndex != -1) {
                dialog.menuAction.owner.selectTrack(newIndex, false);
                dialog.menuAction.owner.refreshAfterTrackChange();
                // Prefixes the source track's name and hides it, then redraws the new track and drops the
                // hidden one from the map. Everything is saved before the notice.
                dialog.menuAction.owner.app.trackStore.tracks.get(dialog.menuAction.option).name =
                        "(オリジナル)" + dialog.menuAction.owner.app.trackStore.tracks.get(dialog.menuAction.option).name;
                dialog.menuAction.owner.app.trackStore.setTrackVisible(dialog.menuAction.option, false);
                // The new track is drawn and the now hidden track at menuAction.option is removed
                // from the map in one call.
                dialog.menuAction.owner.app.mapControl.refreshTracks(newIndex, -1, dialog.menuAction.option);
                dialog.menuAction.owner.app.trackStore.saveTrackTable();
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
            // A rejected track is only unloaded; nothing is copied, renamed or saved.
            dialog.menuAction.owner.app.trackStore.unloadTrackPoints(dialog.menuAction.index);
            alertDia = new AlertDialog.Builder(dialog.menuAction.activity,
                    R.style.StandardAlertDialog)
                    .setTitle("処理できません")
                    .setMessage("このトラックは[スーパー地形]で記録したトラックでないため、クリーンナップ処理はできません。");
        }
        // alertDia is set on every branch above, so exactly one notice is shown, and its OK button
        // only closes it.
        alertDia.setPositiveButton("OK", null).show();
    }
}
