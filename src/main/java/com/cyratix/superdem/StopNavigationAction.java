/*
 * Stops navigation for the owner's index, first asking for confirmation when verbose, debugLog or
 * traceOn is set; otherwise it calls stopNavigation at once.
 */
package com.cyratix.superdem;

class StopNavigationAction implements ValueProvider<Boolean> {
    final RequestStopNavigationAction owner;

    StopNavigationAction(final RequestStopNavigationAction owner) {
        this.owner = owner;
    }

    @Override
    public java.lang.Boolean get() {
        if (owner.activity.state.settings.verbose
                || owner.activity.state.settings.debugLog
                || owner.activity.state.settings.traceOn) {
            // Here the stop is deferred: only the positive button's listener stops navigation, and
            // that listener stops the logger first.
            new android.app.AlertDialog.Builder(owner.context, R.style.StandardAlertDialog)
                    .setTitle("ナビの停止")
                    .setMessage("実行中のナビを停止してよろしいですか？")
                    .setPositiveButton("はい", new com.cyratix.superdem.StopNavigationConfirmListener(this))
                    .setNegativeButton("いいえ", new com.cyratix.superdem.StopNavigationCancelListener(this))
                    .show();
        } else {
            owner.activity.stopNavigation(owner.index);
        }
        return true;
    }
}
