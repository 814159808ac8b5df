package com.cyratix.superdem;

/**
 * Entry point for stopping navigation at index.
 */
class RequestStopNavigationAction implements ValueProvider<Boolean> {
    final MapsActivity activity;
    final android.content.Context context;
    final int index;

    RequestStopNavigationAction(final MapsActivity activity, final android.content.Context context, final int index) {
        this.activity = activity;
        this.context = context;
        this.index = index;
    }

    @Override
    public java.lang.Boolean get() {
        // The stop action is handed to the licence check (navigationGuard.checkAccess) instead of being run directly here.
        final com.cyratix.superdem.StopNavigationAction onConfirmed = new com.cyratix.superdem.StopNavigationAction(this);
        activity.state.navigationGuard.checkAccess(context, false, onConfirmed);
        return true;
    }
}
