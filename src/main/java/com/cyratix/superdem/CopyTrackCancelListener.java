/*
 * No-op handler for the negative button of the track-copy question; choosing it just lets the
 * dialog close, so no copy is made.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyTrackCancelListener implements DialogInterface.OnClickListener
{

    @SuppressWarnings("FieldCanBeLocal")
    final CopyTrackConfirmDialog enclosing;

    CopyTrackCancelListener(final CopyTrackConfirmDialog enclosing)
    {
        this.enclosing = enclosing;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id)
    {

    }
}
