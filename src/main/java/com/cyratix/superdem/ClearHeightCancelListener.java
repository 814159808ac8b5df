/*
 * Empty click handler for a dialog button: a click only lets the dialog dismiss itself, and
 * nothing else runs.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ClearHeightCancelListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteAction action;

    ClearHeightCancelListener(final ElevationOverwriteAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
