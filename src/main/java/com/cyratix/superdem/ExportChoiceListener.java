/*
 * Checkbox listener for the track start dialog. Its list has one item, and toggling item 0 writes
 * the new state straight into settings.showDebugOverlay, even if "no" is chosen afterwards.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ExportChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final ExportOptionsTask owner;

    ExportChoiceListener(ExportOptionsTask owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which == 0) {
            this.owner.settings.showDebugOverlay = isChecked;
        }
    }
}
