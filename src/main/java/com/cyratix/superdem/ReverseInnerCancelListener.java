/*
 * Does-nothing handler for the offline confirmation's no button, so no reverse route is created.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseInnerCancelListener implements DialogInterface.OnClickListener {
    final ReverseOkListener listener;

    ReverseInnerCancelListener(final ReverseOkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
