/*
 * Positive-button handler for the waypoint copy prompt: it asks the prompt's activity to copy the
 * waypoint at the stored index and open that copy's properties.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyConfirmListener implements DialogInterface.OnClickListener {
    final CopyPointPrompt prompt;

    CopyConfirmListener(CopyPointPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        prompt.activity.showPropertiesDialog( prompt.index );
    }
}
