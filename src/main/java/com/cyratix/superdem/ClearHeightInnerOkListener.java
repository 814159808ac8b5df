/*
 * Dialog click handler that reaches through the held listener to its action's owner and calls
 * overwriteAltitude with -1, not a route index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ClearHeightInnerOkListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteListener listener;

    ClearHeightInnerOkListener(final ElevationOverwriteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.action.owner.overwriteAltitude(-1);
    }
}
