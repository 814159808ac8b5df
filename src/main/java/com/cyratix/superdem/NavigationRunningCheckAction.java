/*
 * Checks three naviState flags before starting navigation on the chosen track: with none set it
 * starts at once; otherwise it asks first, and StopNavigationOkListener stops the running
 * navigation and then starts the new one.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class NavigationRunningCheckAction implements ValueProvider<Boolean>
{
    final TrackListStartNavigationAction parent;

    NavigationRunningCheckAction(final TrackListStartNavigationAction parent)
    {
        this.parent = parent;
    }

    @Override
    public Boolean get()
    {
        // no navigation running: proceed directly
        if (!parent.owner.app.naviState.debugLog &&
                !parent.owner.app.naviState.traceOn &&
                !parent.owner.app.naviState.verbose)
        {
            parent.owner.returnStartNavi(parent.index);
            return true;
        }

        // navigation running: ask before stopping it
        new AlertDialog.Builder(parent.activity,
                R.style.StandardAlertDialog)
                .setTitle("ナビの停止")
                .setMessage("実行中のナビを停止してよろしいですか？")
                .setPositiveButton("はい",
                        new StopNavigationOkListener(this))
                .setNegativeButton("いいえ",
                        new NavigationRunningCancelListener(this))
                .show();
        // True is returned both for a direct start and when only the question is shown; a "no"
        // goes to NavigationRunningCancelListener.
        return true;
    }
}
