/*
 * Handles the yes button of the elevation overwrite dialog. With settings.showLabels set, it first
 * asks a second question, warning that offline use only gives elevation for downloaded areas, and
 * leaves the next step to the ClearHeightInner listeners; otherwise it calls overwriteAltitude(-1)
 * on the owning activity straight away.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ElevationOverwriteListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteAction action;

    ElevationOverwriteListener(ElevationOverwriteAction a) {
        action = a;
    }

    public void onClick(DialogInterface dialog, int whichButton) {

        if (action.settings.showLabels) {
            AlertDialog.Builder builder = new AlertDialog.Builder(action.activity, R.style.StandardAlertDialog);

            builder
                    .setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できません。つづけますか？")
                    .setPositiveButton("はい", new ClearHeightInnerOkListener(this))
                    .setNegativeButton("いいえ", new ClearHeightInnerCancelListener(this))
                    .show();
        }
        else
        {
            action.owner.overwriteAltitude(-1);
        }
    }
}
