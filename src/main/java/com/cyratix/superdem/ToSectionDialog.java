/*
 * Asks whether to convert the selected track into a cross-section. ToSectionConfirmListener or
 * ToSectionCancelListener handles the answer.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ToSectionDialog implements ValueProvider<Boolean> {
    final ConvertOptionsDialog convertOptions;

    ToSectionDialog(ConvertOptionsDialog convertOptions) {
        this.convertOptions = convertOptions;
    }

    @Override
    public Boolean get() {
        // 断面図へ変換
        new AlertDialog.Builder(this.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("断面図へ変換")
                .setMessage("トラックを断面図に変換しますか?")
                .setPositiveButton("はい", new ToSectionConfirmListener(this))
                .setNegativeButton("いいえ", new ToSectionCancelListener(this))
                .show();
        // Returns true as soon as the question is shown; the export runs only after confirmation.
        return true;
    }
}
