/*
 * Asks the user to confirm before unlinking the photo at the given position. Confirming removes
 * the photo from the strip and cancelling does nothing. true is returned as soon as the dialog is
 * shown, before the user answers.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class UnlinkPhotoAction implements ValueProvider<Boolean> {
    final PhotoLongClickListener longClickListener;
    final int position;

    UnlinkPhotoAction(PhotoLongClickListener longClickListener, int position) {
        this.longClickListener = longClickListener;
        this.position = position;
    }

    @Override
    public Boolean get() {
        new AlertDialog.Builder(longClickListener.activity, R.style.StandardAlertDialog)
                .setTitle("写真の関連づけ")
                .setMessage("この写真の関連づけをやめますか？")
                .setPositiveButton("はい",
                        new ConfirmUnlinkClickListener(this))
                .setNegativeButton("いいえ",
                        new CancelUnlinkClickListener(this))
                .show();
        return true;
    }
}
