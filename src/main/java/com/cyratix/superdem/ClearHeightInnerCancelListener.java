/*
 * Empty click handler for an inner dialog button: clicking only lets the dialog close, with no
 * change to any route.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ClearHeightInnerCancelListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteListener listener;

    ClearHeightInnerCancelListener(final ElevationOverwriteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
