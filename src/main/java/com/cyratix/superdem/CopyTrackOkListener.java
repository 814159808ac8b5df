/*
 * Positive-button handler of the track-copy question: it asks the owning track view to copy the
 * track at the dialog's stored index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyTrackOkListener implements DialogInterface.OnClickListener
{

    @SuppressWarnings("FieldCanBeLocal")
    final CopyTrackConfirmDialog enclosing;

    CopyTrackOkListener(final CopyTrackConfirmDialog enclosing)
    {
        this.enclosing = enclosing;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id)
    {
        enclosing.owner.copyTrackName(enclosing.index);
    }
}
