package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class TrackListToRouteConfirmListener implements DialogInterface.OnClickListener {
    final TrackListToRouteDialog dialog;

    TrackListToRouteConfirmListener(TrackListToRouteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Creates a new route and keeps the track. The map redraws its routes afterwards so
        // it reflects the new route.
        dialog.menuAction.owner.app.trackStore.convertToRoute(dialog.menuAction.index);
        dialog.menuAction.owner.app.mapControl.redrawRouteOverlay();
        new AlertDialog.Builder(dialog.menuAction.activity,
                R.style.StandardAlertDialog)
                .setTitle("変換完了")
                .setMessage("変換しました。\n[ルート一覧]で確認してください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
