package com.cyratix.superdem;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final RouteElevationOverwrite overwrite;

    DismissClickListener(RouteElevationOverwrite r) {
        overwrite = r;
    }

    // 何もしない
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
