/*
 * Listener for the OK button of the partial-export warning: once the user acknowledges, the output
 * path goes to the menu's callback for sharing.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class GdbExportOkListener implements DialogInterface.OnClickListener {

    final GdbExportDone done;

    GdbExportOkListener(GdbExportDone d){
        done = d;
    }

    @Override
    public void onClick(DialogInterface d, int w) {

        done.task.option.menu.callback.onResult(done.result.text);

    }
}
