/*
 * Listener for the OK button of the GDB export failure dialog: clicking hands the result text to
 * the export menu's callback.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class GdbExportFailListener implements DialogInterface.OnClickListener {

    final GdbExportDone done;

    GdbExportFailListener(GdbExportDone d){
        done = d;
    }

    @Override
    public void onClick(DialogInterface d, int w) {

        done.task.option.menu.callback.onResult(done.result.text);

    }
}
