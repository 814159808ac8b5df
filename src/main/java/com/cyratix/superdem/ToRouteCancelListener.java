/*
 * Handles the negative button of the convert-to-route question; onClick does nothing, so no route
 * is created.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ToRouteCancelListener implements android.content.DialogInterface.OnClickListener {
    final ToRouteDialog toRouteDialog;

    ToRouteCancelListener(ToRouteDialog toRouteDialog) {
        this.toRouteDialog = toRouteDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
