/*
 * Negative-button listener for PaletteUseTask's confirmation dialog; it does nothing, so the
 * palette is not applied.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final PaletteUseTask useTask;

    CancelClickListener(PaletteUseTask useTask) {
        this.useTask = useTask;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
