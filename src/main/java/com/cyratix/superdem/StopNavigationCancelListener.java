/*
 * Negative-button handler for the stop-navigation dialog; it does nothing, so navigation keeps
 * running and the dialog just closes.
 */
package com.cyratix.superdem;

class StopNavigationCancelListener implements android.content.DialogInterface.OnClickListener {
    final com.cyratix.superdem.StopNavigationAction owner;

    StopNavigationCancelListener(final com.cyratix.superdem.StopNavigationAction owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final android.content.DialogInterface dialog, final int which) {
        // do nothing
    }
}
