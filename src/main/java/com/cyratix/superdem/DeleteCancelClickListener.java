/*
 * Negative-button handler for the delete confirmation: it leaves the property untouched and the
 * dialog simply closes.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class DeleteCancelClickListener implements DialogInterface.OnClickListener {
    final DeleteValueAction action;

    DeleteCancelClickListener(DeleteValueAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 何もしない（キャンセル）
    }
}
