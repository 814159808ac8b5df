/*
 * Runs as the callback that NavigationStopAction passes to checkAccess. If verbose, debugLog or
 * traceOn is set, it asks first with a yes/no dialog; otherwise it calls startNavigation for the
 * index directly.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class NavigationStopCheck implements ValueProvider<Boolean> {
	final NavigationStopAction owner;
	NavigationStopCheck(NavigationStopAction owner) {
		this.owner = owner;
	}

	@Override
	public Boolean get() {
		if (owner.activity.model.settings.verbose || owner.activity.model.settings.debugLog || owner.activity.model.settings.traceOn) {
			AlertDialog.Builder ask = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog);
			ask.setTitle("ナビの停止");
			ask.setMessage("実行中のナビを停止してよろしいですか？");
			ask.setPositiveButton("はい",  new NavigationStopConfirm(this));
			ask.setNegativeButton("いいえ", new NavigationStopCancel(this));
			ask.show();
		} else {
			owner.activity.startNavigation(owner.index);
		}

		// Returns true in both branches; in the dialog branch the work waits for
		// NavigationStopConfirm.
		return true;
	}
}
