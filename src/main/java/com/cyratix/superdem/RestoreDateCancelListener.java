/*
 * Click handler for a dialog button that belongs to a RestoreDateTask; it takes that task when it
 * is built, and its click does no work.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Leaves everything unchanged; the dialog closes itself.
 */
class RestoreDateCancelListener implements DialogInterface.OnClickListener {
    final RestoreDateTask task;

    RestoreDateCancelListener(RestoreDateTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        return;
    }
}
