/*
 * Asks whether to convert the selected track to a route, noting that the source is kept.
 * ToRouteConfirmListener or ToRouteCancelListener handles the answer.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ToRouteDialog implements ValueProvider<Boolean> {
    final ConvertOptionsDialog convertOptions;

    ToRouteDialog(ConvertOptionsDialog convertOptions) {
        this.convertOptions = convertOptions;
    }

    @Override
    public Boolean get() {
        // ルートへ変換
        new AlertDialog.Builder(this.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("ルートへ変換")
                .setMessage("トラックをルートに変換しますか?\n元のデータはそのままで、新しくルートを作成します。")
                .setPositiveButton("はい", new ToRouteConfirmListener(this))
                .setNegativeButton("いいえ", new ToRouteCancelListener(this))
                .show();
        // Returns true right after showing the question; the conversion happens only in the
        // confirm listener.
        return true;
    }
}
