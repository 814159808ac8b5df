/*
 * No-op handler for the negative button of the altitude-replacement question; answering no closes
 * the dialog without changing any altitude.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReplaceAltitudeCancelListener implements DialogInterface.OnClickListener
{
    @SuppressWarnings("FieldCanBeLocal")
    final ReplaceAltitudeConfirmDialog parent;

    ReplaceAltitudeCancelListener(ReplaceAltitudeConfirmDialog parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
