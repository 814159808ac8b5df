/*
 * OK handler for the alert shown when no source kind is chosen; it does nothing more, so only the
 * alert closes.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NoneSourceAlertListener implements DialogInterface.OnClickListener {
    final ApplyClickListener applyListener;

    NoneSourceAlertListener(ApplyClickListener applyListener) {
        this.applyListener = applyListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
