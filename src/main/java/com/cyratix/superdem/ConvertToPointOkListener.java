package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ConvertToPointOkListener implements DialogInterface.OnClickListener {
    final ConvertToPointTask task;

    ConvertToPointOkListener(final ConvertToPointTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saving the points is followed by redrawing the point icons. The dialog
        // appears only after all three return.
        this.task.menu.routeView.app.routeStore.routeToWaypoints(this.task.menu.index);
        this.task.menu.routeView.app.mapControl.updateIconPlacement();
        this.task.menu.routeView.app.mapControl.updateIconPlacer();
        new AlertDialog.Builder(this.task.menu.activity, R.style.StandardAlertDialog).setTitle("変換完了")
                .setMessage("変換しました。\n[ポイント一覧]で確認してください。").setPositiveButton("OK", null).show();
    }
}
