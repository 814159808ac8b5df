package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Declining keeps the running navigation active and starts no new one.
 */
class StopNavigationCancelListener implements DialogInterface.OnClickListener
{

    @SuppressWarnings("FieldCanBeLocal")
    final NavigationRunningCheckAction parent;

    StopNavigationCancelListener(final NavigationRunningCheckAction parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
