/*
 * Handles the negative button of the cleanup confirmation built by CleanupDialog; onClick does
 * nothing, so no track is changed.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CleanupCancelListener implements android.content.DialogInterface.OnClickListener {
    final CleanupDialog cleanupDialog;

    CleanupCancelListener(CleanupDialog cleanupDialog) {
        this.cleanupDialog = cleanupDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
