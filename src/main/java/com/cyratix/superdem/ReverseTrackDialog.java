/*
 * Shows the confirmation for creating a reversed copy of the selected track.
 * ReverseTrackConfirmListener or ReverseTrackCancelListener handles the answer.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class ReverseTrackDialog implements ValueProvider<Boolean> {
    final ConvertOptionsDialog convertOptions;
    ReverseTrackDialog(ConvertOptionsDialog convertOptions){
        this.convertOptions = convertOptions;
    }

    @Override
    public Boolean get() {
        // 逆順トラック作成
        new AlertDialog.Builder(this.convertOptions.context, R.style.StandardAlertDialog)
                .setTitle("逆順トラック作成")
                .setMessage("このトラックを元に、逆順のトラックを新しく作成しますか?")
                .setPositiveButton("はい", new ReverseTrackConfirmListener(this))
                .setNegativeButton("いいえ", new ReverseTrackCancelListener(this))
                .show();
        // Returns true as soon as the question is shown; the reversed track is made only after
        // confirmation.
        return true;
    }
}
