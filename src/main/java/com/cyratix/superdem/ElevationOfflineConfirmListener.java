/*
 * Runs the altitude overwrite once the user accepts the offline warning. It reaches the owner and
 * the track index through the confirm listener, then its dialog, then the menu action.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ElevationOfflineConfirmListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteConfirmListener confirmListener;

    ElevationOfflineConfirmListener(ElevationOverwriteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The index is read from the shared menu action at click time, not when the listener was
        // built.
        confirmListener.dialog.menuAction.owner.overwriteAltitude(confirmListener.dialog.menuAction.index);
    }
}
