/*
 * Dialog click listener that holds a RouteElevationOverwrite; its empty onClick leaves the
 * dialog's own button handling as the only effect.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class RouteElevationDismissListener implements DialogInterface.OnClickListener {
    final RouteElevationOverwrite overwrite;

    RouteElevationDismissListener(RouteElevationOverwrite r) {
        overwrite = r;
    }

    // 何もしない
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
