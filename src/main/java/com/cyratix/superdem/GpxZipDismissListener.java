/*
 * Listener for the OK button of the GPX+ZIP failure dialog; clicking it runs nothing beyond the
 * dialog's own closing.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class GpxZipDismissListener implements DialogInterface.OnClickListener {

    final GpxZipExportCallback callback;

    GpxZipDismissListener(GpxZipExportCallback c){
        callback = c;
    }

    @Override
    public void onClick(DialogInterface d, int w) {

    }

}
