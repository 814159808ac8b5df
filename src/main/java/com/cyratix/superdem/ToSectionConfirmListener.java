/*
 * Converts the selected track into a cross-section after the user confirms. It exports the track
 * into app.sectionStore and then shows a completion message pointing to the section list.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ToSectionConfirmListener implements android.content.DialogInterface.OnClickListener {
    final ToSectionDialog toSectionDialog;

    ToSectionConfirmListener(ToSectionDialog toSectionDialog) {
        this.toSectionDialog = toSectionDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // トラックを断面図に変換
        ConvertOptionsDialog convertOptions = this.toSectionDialog.convertOptions;
        // The track at the chosen index is written into the app's sectionStore, where the section
        // list finds it.
        convertOptions.activity.app.trackManager.exportTrack(convertOptions.activity.app.sectionStore, convertOptions.index);

        // 完了メッセージ
        new AlertDialog.Builder(this.toSectionDialog.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("変換完了")
                .setMessage("変換しました。\n[断面図一覧]で確認してください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
