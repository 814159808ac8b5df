package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Leaves everything unchanged; the dialog closes itself.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final RestoreDateTask task;

    CancelClickListener(RestoreDateTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        return;
    }
}
