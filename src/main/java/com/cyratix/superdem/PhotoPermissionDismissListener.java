/*
 * Listener for the OK button of the storage-permission notice in PhotoZipExportTask; clicking it
 * only lets the dialog close.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class PhotoPermissionDismissListener implements DialogInterface.OnClickListener {

    final PhotoZipExportTask task;

    PhotoPermissionDismissListener(PhotoZipExportTask t){
        task = t;
    }

    @Override
    public void onClick(DialogInterface d, int w) {

    }

}
