/*
 * Click listener for a dialog button that stores its ShareGpxZip owner and takes no action when
 * pressed.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ShareGpxZipDismissListener implements DialogInterface.OnClickListener {
    final ShareGpxZip owner;
    ShareGpxZipDismissListener(ShareGpxZip owner){
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
