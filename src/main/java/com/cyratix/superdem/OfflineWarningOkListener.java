/*
 * Positive-button handler of the offline warning: it reaches the track view through two parent
 * links and calls overwriteAltitude with -1, the same argument used on the direct path.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class OfflineWarningOkListener implements DialogInterface.OnClickListener
{
    @SuppressWarnings("FieldCanBeLocal")
    final ReplaceAltitudeOkListener parent;

    OfflineWarningOkListener(final ReplaceAltitudeOkListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        parent.parent.owner.overwriteAltitude(-1);
    }
}
