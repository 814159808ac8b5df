/*
 * Handles the negative button of the convert-to-section question; onClick does nothing, so no
 * section is stored.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ToSectionCancelListener implements android.content.DialogInterface.OnClickListener {
    final ToSectionDialog toSectionDialog;

    ToSectionCancelListener(ToSectionDialog toSectionDialog) {
        this.toSectionDialog = toSectionDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
