/*
 * Asks whether to join the parts of a track before and after recording was stopped, warning that
 * this can't be undone. StopPairConfirm or StopPairCancel handles the answer.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ConnectTracksDialog implements ValueProvider<Boolean> {
    final  ConvertOptionsDialog convertOptions;

    ConnectTracksDialog(ConvertOptionsDialog convertOptions) {
        this.convertOptions = convertOptions;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(this.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("停止前後をつなげる")
                .setMessage("トラック記録を停止した前後をつなげて一本のトラックにしますか?\n元には戻せません。")
                .setPositiveButton("はい", new StopPairConfirm(this))
                .setNegativeButton("いいえ", new StopPairCancel(this))
                .show();
        // Returns true once the question is shown; the answer arrives later through the button
        // listeners.
        return true;
    }
}
