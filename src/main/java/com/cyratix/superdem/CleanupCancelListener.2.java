package com.cyratix.superdem;

import android.content.DialogInterface;

class CleanupCancelListener implements DialogInterface.OnClickListener {
    final CleanupDialog dialog;

    CleanupCancelListener(CleanupDialog dialog) {
        // No-op: declining runs no cleanup and no backup.
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
