/*
 * Handles acceptance of the altitude overwrite question, either by asking a second offline
 * question or by overwriting at once. For the nested dialog, this object is passed to both of its
 * listeners, so they can reach the same menu action through the dialog field.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ElevationOverwriteConfirmListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteDialog dialog;

    ElevationOverwriteConfirmListener(ElevationOverwriteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only when showLabels is true does the user get a second chance to decline. In that case
        // the overwrite waits for the nested dialog's yes button.
        if(dialog.menuAction.owner.settings.showLabels) {
            new AlertDialog.Builder(dialog.menuAction.activity,
                    R.style.StandardAlertDialog)
                    .setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できません。つづけますか？")
                    .setPositiveButton("はい", new ElevationOfflineConfirmListener(this))
                    .setNegativeButton("いいえ", new ElevationOfflineCancelListener(this))
                    .show();
        } else {
            dialog.menuAction.owner.overwriteAltitude(dialog.menuAction.index);
        }
    }
}
