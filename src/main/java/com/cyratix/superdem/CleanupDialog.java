/*
 * Shows the confirmation for the cleanup entry of the conversion menu. The positive button passes
 * the work to CleanupConfirmListener and the negative button to CleanupCancelListener.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class CleanupDialog implements ValueProvider<Boolean> {
    final ConvertOptionsDialog convertOptions;

    CleanupDialog(ConvertOptionsDialog convertOptions) {
        this.convertOptions = convertOptions;
    }

    @Override
    public Boolean get() {
        // クリーンナップ処理
        new AlertDialog.Builder(this.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("クリーンナップ処理")
                .setMessage("トラックに含まれる精度の悪いポイントや、異常なポイントを取り除きます。\n新しいトラックとして保存します。")
                .setPositiveButton("実行する", new CleanupConfirmListener(this))
                .setNegativeButton("いいえ", new CleanupCancelListener(this))
                .show();
        // Returns true as soon as the dialog is shown; the cleanup runs later, and only if the
        // positive button is pressed.
        return true;
    }
}
