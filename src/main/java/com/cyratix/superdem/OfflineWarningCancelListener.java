/*
 * No-op handler for the negative button of the offline warning; choosing it closes the dialog and
 * the altitudes stay as they were.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class OfflineWarningCancelListener implements DialogInterface.OnClickListener
{
    @SuppressWarnings("FieldCanBeLocal")
    final ReplaceAltitudeOkListener parent;

    OfflineWarningCancelListener(final ReplaceAltitudeOkListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
