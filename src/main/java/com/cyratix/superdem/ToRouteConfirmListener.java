/*
 * Converts the selected track into a new route after the user confirms. It then selects that route
 * on the map and in the activity, redraws the route overlay and reports that the conversion is
 * done.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ToRouteConfirmListener implements android.content.DialogInterface.OnClickListener {
    final ToRouteDialog toRouteDialog;

    ToRouteConfirmListener(ToRouteDialog toRouteDialog) {
        this.toRouteDialog = toRouteDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // トラックをルートに変換
        ConvertOptionsDialog convertOptions = this.toRouteDialog.convertOptions;
        convertOptions.activity.app.trackManager.convertToRoute(convertOptions.index);
        // 切り替え
        convertOptions.activity.app.mapControl.selectRouteIndex(convertOptions.activity.app.trackManager.tracks.size() - 1);
        convertOptions.activity.selectRoute(convertOptions.activity.app.trackManager.tracks.size() - 1);
        // Redrawn after the selection changes, so the overlay shows the newly selected route.
        convertOptions.activity.app.mapControl.redrawRouteOverlay();

        // 完了メッセージ
        new AlertDialog.Builder(this.toRouteDialog.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("変換完了")
                .setMessage("変換しました。\n[ルート一覧]で確認してください。")
                .setPositiveButton("OK", null)
                .show();
    }
}
