/*
 * Decline-button listener for the track cleanup prompt, holding the prompt that created it.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class TrackListCleanupCancelListener implements DialogInterface.OnClickListener {
    final TrackListCleanupDialog dialog;

    TrackListCleanupCancelListener(TrackListCleanupDialog dialog) {
        // No-op: declining runs no cleanup and no backup.
        this.dialog = dialog;
    }

    /**
     * AlertDialog dismisses itself after any button press, so this handler needs no code.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
