/*
 * OK-button handler for the copy confirmation dialog: its body is empty, so pressing OK only
 * closes the dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyDoneClickListener implements DialogInterface.OnClickListener {
    final CopyValueAction action;

    CopyDoneClickListener(CopyValueAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
