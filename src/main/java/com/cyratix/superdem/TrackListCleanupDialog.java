/*
 * Menu action that asks the user to confirm the cleanup, which removes poor-accuracy or abnormal
 * points and saves the result as a new track. "実行する" hands over to TrackListCleanupConfirmListener
 * and "いいえ" to TrackListCleanupCancelListener.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class TrackListCleanupDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    TrackListCleanupDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("クリーンナップ処理")
                .setMessage("トラックに含まれる精度の悪いポイントや、異常なポイントを取り除きます。\n" +
                        "新しいトラックとして保存します。")
                .setPositiveButton("実行する",
                        new TrackListCleanupConfirmListener(this))
                .setNegativeButton("いいえ", new TrackListCleanupCancelListener(this))
                .show();
        // Returns true right after showing the question; the work happens later, in the confirm
        // listener.
        return true;
    }
}
