/*
 * Yes handler of the stop-navigation question: it stops the running navigation first, then starts
 * navigation for the chosen track index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class StopNavigationOkListener implements DialogInterface.OnClickListener
{

    @SuppressWarnings("FieldCanBeLocal")
    final NavigationRunningCheckAction parent;

    StopNavigationOkListener(final NavigationRunningCheckAction parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        parent.parent.owner.app.storage.stopNavigation();
        parent.parent.owner.returnStartNavi(parent.parent.index);
    }
}
