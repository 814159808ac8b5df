/*
 * Runs the cleanup after the user confirms it. It loads the selected track's points and checks
 * them with TrackSmoother.hasPositivePoint. If that check passes, it duplicates the track, marks
 * the source as the original, hides it and switches the map to the copy. Each path unloads the
 * points again and ends with a one-button message saying whether a new track was made.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class CleanupConfirmListener implements android.content.DialogInterface.OnClickListener {
    final CleanupDialog cleanupDialog;

    CleanupConfirmListener(CleanupDialog cleanupDialog) {
        this.cleanupDialog = cleanupDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // クリーン処理
        ConvertOptionsDialog convertOptions = this.cleanupDialog.convertOptions;
        // The points must be loaded before hasPositivePoint reads them; both branches below unload
        // them again, so they do not stay loaded after this click.
        convertOptions.activity.app.trackManager.ensureLoaded(convertOptions.index);
        AlertDialog.Builder dlg;
        // A track that fails this check is rejected with a message saying it was not recorded by
        // this app, and nothing is duplicated.
        if (TrackSmoother.hasPositivePoint(convertOptions.activity.app.trackManager.tracks.get(convertOptions.index))) {
            convertOptions.activity.app.trackManager.unloadTrackPoints(convertOptions.index);
            // クリーン処理したトラックを保存
            int newIndex = convertOptions.activity.app.trackManager.duplicateTrackWithPrefix(convertOptions.index, "");
            // A return of -1 is treated as failure. Otherwise newIndex identifies the copy that
            // refreshTracks shows.
            if (newIndex != -1) {
                // Only the source entry at convertOptions.index is renamed with the (オリジナル)
                // prefix, so the two tracks can be told apart in the list; the copy keeps its own
                // name.
                convertOptions.activity.app.trackManager.tracks.get(convertOptions.index).name = "(オリジナル)" + convertOptions.activity.app.trackManager.tracks.get(convertOptions.index).name;
                // The source is hidden so only the cleaned copy is drawn once refreshTracks
                // switches to newIndex.
                convertOptions.activity.app.trackManager.setTrackVisible(convertOptions.index, false);
                // トラック切り替え
                convertOptions.activity.app.mapControl.refreshTracks(newIndex, -1, convertOptions.index);
                // The table is saved after the rename and the visibility change, so both are kept.
                cleanupDialog.convertOptions.activity.app.trackManager.saveTrackTable();
                // メッセージ
                dlg = new AlertDialog.Builder(this.cleanupDialog.convertOptions.context, R.style.StandardAlertDialog)
                        .setTitle("処理完了")
                        .setMessage("処理したトラックを新しく作成しました。\n[トラック一覧]で確認してください。");
            } else {
                dlg = new AlertDialog.Builder(this.cleanupDialog.convertOptions.context, R.style.StandardAlertDialog)
                        .setTitle("処理できません")
                        .setMessage("処理中に問題が発生しました。");
            }
        } else {
            // The points are unloaded here too, because this branch returns no copy and only shows
            // the refusal message.
            convertOptions.activity.app.trackManager.unloadTrackPoints(convertOptions.index);
            dlg = new AlertDialog.Builder(this.cleanupDialog.convertOptions.context, R.style.StandardAlertDialog)
                    .setTitle("処理できません")
                    .setMessage("このトラックは[スーパー地形]で記録したトラックでないため、クリーンナップ処理はできません。");
        }
        // 完了or失敗メッセージ
        dlg.setPositiveButton("OK", null)
                .show();
    }
}
