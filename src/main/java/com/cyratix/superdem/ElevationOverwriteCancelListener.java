/*
 * Handles the negative button of the altitude overwrite question. It does nothing, so declining
 * leaves the track's elevations as they were.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ElevationOverwriteCancelListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteDialog dialog;

    ElevationOverwriteCancelListener(ElevationOverwriteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
