/*
 * Yes handler of the reverse-route prompt. It clears the map's route selection, then either
 * creates the reverse route at once or, when settings.showLabels is set, opens an offline
 * confirmation whose yes creates it.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ReverseOkListener implements DialogInterface.OnClickListener {
    final ReverseRouteTask task;

    ReverseOkListener(final ReverseRouteTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The route selection is cleared before either path, so it is already gone while the
        // offline prompt is open.
        this.task.routeView.app.mapControl.clearRouteSelection(true);
        // If this second prompt is declined, the selection stays cleared and no route is created.
        if (this.task.routeView.settings.showLabels) {
            new AlertDialog.Builder(this.task.activity, R.style.StandardAlertDialog).setTitle("オフラインの確認")
                    .setMessage(
                            "オフライン使用時にはダウンロードした区画以外では、標高データは取得できないので、" + "推定時間に大きなズレが生じることがあります。" + "つづけますか？")
                    .setPositiveButton("はい", new ReverseInnerOkListener(this))
                    .setNegativeButton("いいえ", new ReverseInnerCancelListener(this)).show();
        } else {
            this.task.routeView.createReverseRoute(this.task.index);
        }
    }
}
