/*
 * Positive-button handler for the delete confirmation: it removes the action's key from the
 * selected feature in the feature store, then asks the listener to reload that feature so the list
 * reflects the removal.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final DeleteValueAction action;

    DeleteConfirmClickListener(DeleteValueAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.handler.featureView.app.featureStore.deleteProperty(action.handler.featureView.selection, action.key);
        action.handler.featureView.listener.onLoadData(action.handler.featureView.selection);
    }
}
