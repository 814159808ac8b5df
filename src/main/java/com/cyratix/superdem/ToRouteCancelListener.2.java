package com.cyratix.superdem;

import android.content.DialogInterface;

class ToRouteCancelListener implements DialogInterface.OnClickListener {
    final ToRouteDialog dialog;

    ToRouteCancelListener(ToRouteDialog dialog) {
        // No-op: declining leaves the track unconverted and creates no route.
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
