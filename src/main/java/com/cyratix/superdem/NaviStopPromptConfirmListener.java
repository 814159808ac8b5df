/*
 * Confirm button of the stop-navigation prompt; it ends the navigation session in storage, then
 * passes the guard's item index to returnNavi.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NaviStopPromptConfirmListener implements DialogInterface.OnClickListener {
    final NaviStopPrompt prompt;

    NaviStopPromptConfirmListener(NaviStopPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        prompt.guard.activity.app.storage.stopNavigation();
        prompt.guard.activity.returnNavi( prompt.guard.index );
    }
}
