/*
 * Negative-button listener for ConvertRouteDialog's alert; its click handler does nothing, so the
 * button only closes the alert.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConvertCancelListener implements DialogInterface.OnClickListener {
    final ConvertRouteDialog dialog;
    ConvertCancelListener(ConvertRouteDialog dialog){
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
