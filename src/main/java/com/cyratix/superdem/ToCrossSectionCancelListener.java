/*
 * Handles the negative button of the cross-section question. It does nothing, so no conversion
 * takes place.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ToCrossSectionCancelListener implements DialogInterface.OnClickListener {
    final ToCrossSectionDialog dialog;

    ToCrossSectionCancelListener(ToCrossSectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
