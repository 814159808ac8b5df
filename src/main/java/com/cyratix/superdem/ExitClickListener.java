/*
 * Click listener tied to an ElevationOverwriteConfirm whose onClick takes no action, so choosing
 * it changes no data.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    final ElevationOverwriteConfirm confirm;

    ExitClickListener(ElevationOverwriteConfirm eo) {
        confirm = eo;
    }



    // 何もしない
    @Override
    public void onClick(final DialogInterface dialog, final int which) {

    }
}
