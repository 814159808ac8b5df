/*
 * Positive-button listener for PaletteUseTask's confirmation dialog; it applies the task's palette
 * index through the task's activity.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final PaletteUseTask useTask;

    ConfirmClickListener(PaletteUseTask useTask) {
        this.useTask = useTask;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        useTask.activity.applyPalette(useTask.index);
    }
}
