package com.cyratix.superdem;

import android.app.AlertDialog;

class ToRouteDialog implements ValueProvider<Boolean> {
    final TrackConversionMenuAction menuAction;

    ToRouteDialog(TrackConversionMenuAction menuAction) {
        this.menuAction = menuAction;
    }

    /**
     * Returns true as soon as the prompt opens; the conversion runs only if the user presses the
     * positive button.
     */
    @Override
    public Boolean get() {
        new AlertDialog.Builder(menuAction.activity, R.style.StandardAlertDialog)
                .setTitle("ルートへ変換")
                .setMessage("トラックをルートに変換しますか?\n元のデータはそのままで、新しくルートを作成します。")
                .setPositiveButton("はい",
                        new ToRouteConfirmListener(this))
                .setNegativeButton("いいえ", new ToRouteCancelListener(this))
                .show();
        return true;
    }
}
