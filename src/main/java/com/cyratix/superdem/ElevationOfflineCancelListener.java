/*
 * Handles the negative button of the offline warning shown before an altitude overwrite. It does
 * nothing, so the overwrite is dropped once the dialog closes on the click.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ElevationOfflineCancelListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteConfirmListener confirmListener;

    ElevationOfflineCancelListener(ElevationOverwriteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
