/*
 * Converts the chosen track into a cross section after the user accepts, then shows a notice that
 * the conversion finished.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ToCrossSectionConfirmListener implements DialogInterface.OnClickListener {
    final ToCrossSectionDialog dialog;

    ToCrossSectionConfirmListener(ToCrossSectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The section store and the menu action's index are handed to the track store's export.
        // The notice below is only shown after this call returns.
        dialog.menuAction.owner.app.trackStore.exportTrack(dialog.menuAction.owner.app.sectionStore, dialog.menuAction.index);
        // The OK button has a null listener, so pressing it only closes the notice.
        new AlertDialog.Builder(dialog.menuAction.activity,
                R.style.StandardAlertDialog)
                .setTitle("変換完了")
                .setMessage("変換しました。\n[断面図一覧]で確認してください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
