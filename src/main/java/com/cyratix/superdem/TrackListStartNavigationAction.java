package com.cyratix.superdem;

import android.app.Activity;

class TrackListStartNavigationAction implements ValueProvider<Boolean>
{

    final TrackViewActivity owner;
    final Activity activity;
    final int index;

    TrackListStartNavigationAction(
            final TrackViewActivity owner,
            final Activity activity, final int index
    )
    {
        this.owner = owner;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Boolean get()
    {

        final NavigationRunningCheckAction parent0 = new NavigationRunningCheckAction(this);
        // Nothing starts here. The running check and any navigation start happen inside the
        // callback handed to the licence check.
        owner.app.userActivity.checkAccess(activity, false, parent0);

        return true;
    }
}
