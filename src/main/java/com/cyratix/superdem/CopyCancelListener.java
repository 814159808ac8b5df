/*
 * Negative-button handler for the waypoint copy prompt; its empty onClick lets the alert close
 * without copying anything.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CopyCancelListener implements DialogInterface.OnClickListener {
    final CopyPointPrompt prompt;

    CopyCancelListener(CopyPointPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
