/*
 * Menu action that asks whether to turn the track into a route, keeping the original and creating
 * a new route. "はい" goes to TrackListToRouteConfirmListener and "いいえ" goes to
 * TrackListToRouteCancelListener.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class TrackListToRouteDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    TrackListToRouteDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("ルートへ変換")
                .setMessage("トラックをルートに変換しますか?\n元のデータはそのままで、新しくルートを作成します。")
                .setPositiveButton("はい",
                        new TrackListToRouteConfirmListener(this))
                .setNegativeButton("いいえ", new TrackListToRouteCancelListener(this))
                .show();
        // Returns true as soon as the question is shown; the conversion waits for the answer.
        return true;
    }
}
