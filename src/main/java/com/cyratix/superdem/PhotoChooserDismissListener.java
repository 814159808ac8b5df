/*
 * Listener for the OK button of the photo-export failure dialog; clicking it runs nothing beyond
 * the dialog's own closing.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class PhotoChooserDismissListener implements DialogInterface.OnClickListener {

    final PhotoSizeChooser chooser;

    PhotoChooserDismissListener(PhotoSizeChooser c){
        chooser = c;
    }

    @Override
    public void onClick(DialogInterface d, int w) {

    }

}
