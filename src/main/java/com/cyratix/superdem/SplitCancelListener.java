/*
 * Handles the "No" button of the split prompt; it changes nothing, and the dialog closes by
 * itself.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class SplitCancelListener  implements DialogInterface.OnClickListener {
    final SplitAtPointAction owner;

    SplitCancelListener(SplitAtPointAction action) {
        this.owner = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {

    }
}
