/*
 * Second step of the navigation action, run once NaviStopGuard's idle wait lets it. When any of
 * the verbose, debugLog or traceOn settings is on, it asks in an alert whose buttons go to the
 * confirm and cancel listeners. Otherwise it calls returnNavi with the guard's index straight
 * away, which sets the navigation result and finishes the list activity.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class NaviStopPrompt implements ValueProvider<Boolean> {
    final NaviStopGuard guard;

    NaviStopPrompt(NaviStopGuard guard) {
        this.guard = guard;
    }

    @Override
    public Boolean get() {
        if (guard.activity.app.settings.verbose || guard.activity.app.settings.debugLog || guard.activity.app.settings.traceOn) {
            new AlertDialog.Builder( guard.hostActivity, R.style.StandardAlertDialog)
                    .setTitle( "ナビの停止" )
                    .setMessage( "実行中のナビを停止してよろしいですか？" )
                    .setPositiveButton( "はい", new NaviStopPromptConfirmListener(this))
                    .setNegativeButton( "いいえ", new NaviStopPromptCancelListener( this ) )
                    .show();
        } else {
            guard.activity.returnNavi( guard.index );
        }
        return true;
    }
}
