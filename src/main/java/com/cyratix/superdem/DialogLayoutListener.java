/*
 * After the dialog's layout pass, when its positive button exists, swaps that button's handler for
 * ApplyClickListener so failed validation does not auto-close the dialog. It then unregisters
 * itself from the name field's observer so this happens only once.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;
import android.widget.Button;

class DialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MapCustomLayerPropDialog owner;
    final AlertDialog dialog;
    final SuperDemApplication application;

    DialogLayoutListener(MapCustomLayerPropDialog owner,AlertDialog dialog, final SuperDemApplication application) {
        this.owner = owner;
        this.dialog = dialog;
        this.application = application;
    }

    @Override
    public void onGlobalLayout() {

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new ApplyClickListener(this));

        owner.nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
