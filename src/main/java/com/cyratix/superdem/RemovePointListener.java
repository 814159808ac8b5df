/*
 * Listener for an ElevationOverwriteConfirm that removes a point: onClick ignores which button
 * fired and calls removePoint with the index stored two owners up.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class RemovePointListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteConfirm confirm;

    RemovePointListener(ElevationOverwriteConfirm eo) {
        confirm = eo;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        confirm.owner.owner.activity.removePoint(confirm.owner.owner.index);

    }
}
