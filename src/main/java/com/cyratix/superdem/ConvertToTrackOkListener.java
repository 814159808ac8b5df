/*
 * Yes handler of the convert-to-track prompt: it has the route store convert the route at the
 * menu's index, redraws the track overlay, then shows a completion notice.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ConvertToTrackOkListener implements DialogInterface.OnClickListener {
    final ConvertToTrackTask task;

    ConvertToTrackOkListener(final ConvertToTrackTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.task.menu.routeView.app.routeStore.convertToTrack(this.task.menu.index);
        // Runs after the store call, so the overlay is redrawn from the store as just changed.
        this.task.menu.routeView.app.mapControl.redrawTrackOverlay();
        new AlertDialog.Builder(this.task.menu.activity, R.style.StandardAlertDialog).setTitle("変換完了")
                .setMessage("変換しました。\n[トラック一覧]で確認してください。").setPositiveButton("OK", null).show();
    }
}
