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
        // The navigation state is cleared before the activity updates its own view of it.
        owner.owner.activity.state.logger.stopNavigation();
        owner.owner.activity.stopNavigation(owner.owner.index);
    }
}
