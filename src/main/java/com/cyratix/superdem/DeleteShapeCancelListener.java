/*
 * Negative-button handler for the shape-deletion dialog; it does nothing, so the shape stays and
 * only the dialog closes.
 */
package com.cyratix.superdem;

class DeleteShapeCancelListener implements android.content.DialogInterface.OnClickListener {
    final DeleteShapeDialogAction owner;

    DeleteShapeCancelListener(final DeleteShapeDialogAction owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final android.content.DialogInterface dialog, final int which) {
        // nothing to do.
    }
}
