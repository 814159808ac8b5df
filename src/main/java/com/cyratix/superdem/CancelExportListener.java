/*
 * Handles the negative button of the track start dialog from ExportOptionsTask: it starts nothing
 * and calls refresh() on the menu's MapStateHolder.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelExportListener implements DialogInterface.OnClickListener {
    final ExportOptionsTask owner;

    CancelExportListener(ExportOptionsTask owner) {
        this.owner=owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        (this.owner.dialog.menuCallback).refresh();
    }
}
