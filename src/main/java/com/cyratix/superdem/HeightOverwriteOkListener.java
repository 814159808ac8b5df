/*
 * Yes handler of the altitude-overwrite prompt. When settings.showLabels is set, it opens a second
 * prompt about offline elevation data, and that prompt's yes runs the overwrite; otherwise it
 * overwrites the route at the menu's index at once.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class HeightOverwriteOkListener implements DialogInterface.OnClickListener {
    final HeightOverwriteTask task;

    HeightOverwriteOkListener(final HeightOverwriteTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.task.menu.routeView.settings.showLabels) {
            new AlertDialog.Builder(this.task.menu.activity, R.style.StandardAlertDialog).setTitle("オフラインの確認")
                    .setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できません。"
                            + "つづけますか？")
                    .setPositiveButton("はい", new OfflineConfirmOkListener(this))
                    .setNegativeButton("いいえ", new OfflineConfirmCancelListener(this)).show();
        } else {
            // The same call OfflineConfirmOkListener makes, reached here with no second prompt.
            this.task.menu.routeView.overwriteAltitude(this.task.menu.index);
        }
    }
}
