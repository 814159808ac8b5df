package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseTrackCancelListener implements DialogInterface.OnClickListener {
    final ReverseTrackDialog dialog;

    ReverseTrackCancelListener(ReverseTrackDialog dialog) {
        // No-op: declining creates no reversed track and changes nothing.
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
