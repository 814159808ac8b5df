/*
 * OK handler for the nothing-to-paste dialog: nothing changed, so it only lets the dialog close.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class PasteFailedClickListener implements DialogInterface.OnClickListener {
    final PasteValueAction action;

    PasteFailedClickListener(PasteValueAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
