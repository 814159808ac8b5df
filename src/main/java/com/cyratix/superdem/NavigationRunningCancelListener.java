/*
 * Cancel button of the navigation-running check; onClick does nothing when the user declines, and
 * only keeps a reference to its parent action.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NavigationRunningCancelListener implements DialogInterface.OnClickListener
{

    @SuppressWarnings("FieldCanBeLocal")
    final NavigationRunningCheckAction parent;

    NavigationRunningCancelListener(final NavigationRunningCheckAction parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
