/*
 * Cancel button of the stop-navigation prompt; onClick does nothing, so navigation keeps running.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NaviStopPromptCancelListener implements DialogInterface.OnClickListener {
    final NaviStopPrompt prompt;

    NaviStopPromptCancelListener(NaviStopPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
