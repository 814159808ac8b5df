/*
 * Handles the negative button of the delete prompt that DeletePointAction builds; clicking it
 * leaves the waypoint list and every view as they were.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

// 「いいえ」だった場合
class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeletePointAction action;

    CancelDeleteListener(DeletePointAction da) {
        action = da;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 何もしない
    }
}
