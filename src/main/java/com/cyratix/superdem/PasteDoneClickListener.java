/*
 * OK handler for the successful paste dialog: it reloads the selected feature through the listener
 * so the pasted properties appear in the list.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class PasteDoneClickListener implements DialogInterface.OnClickListener {
    final PasteValueAction action;

    PasteDoneClickListener(PasteValueAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.handler.featureView.listener.onLoadData(action.handler.featureView.selection);
    }
}
