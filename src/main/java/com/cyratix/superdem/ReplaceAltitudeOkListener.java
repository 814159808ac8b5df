/*
 * Handles yes on the altitude-replacement question: depending on settings.showLabels it either
 * shows an offline warning, whose own yes performs the overwrite, or overwrites at once.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ReplaceAltitudeOkListener implements DialogInterface.OnClickListener
{

    final ReplaceAltitudeConfirmDialog parent;

    ReplaceAltitudeOkListener(final ReplaceAltitudeConfirmDialog parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // With showLabels set, the overwrite moves to OfflineWarningOkListener, so a no on that
        // warning cancels the whole replacement.
        if (parent.settings.showLabels)
        {
            new AlertDialog.Builder(parent.activity,
                    R.style.StandardAlertDialog)
                    .setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、" +
                            "標高データは取得できません。つづけますか？")
                    .setPositiveButton("はい", new OfflineWarningOkListener(this))
                    .setNegativeButton("いいえ", new OfflineWarningCancelListener(this))
                    .show();
        } else
        {
            // Same call and same -1 argument as OfflineWarningOkListener makes after the warning.
            parent.owner.overwriteAltitude(-1);
        }
    }
}
