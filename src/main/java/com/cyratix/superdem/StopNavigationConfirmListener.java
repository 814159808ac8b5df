package com.cyratix.superdem;

/**
 * Handles "はい" in the stop-navigation dialog. The activity and index are reached through
 * owner.owner.
 */
class StopNavigationConfirmListener implements android.content.DialogInterface.OnClickListener {
    final StopNavigationAction owner;

    StopNavigationConfirmListener(final StopNavigationAction owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final android.content.DialogInterface dialog, final int which) {
        // The logger is flushed before navigation stops, so entries already buffered are written
        // first.
        owner.owner.activity.state.logger.flush();
        owner.owner.activity.stopNavigation(owner.owner.index);
    }
}
