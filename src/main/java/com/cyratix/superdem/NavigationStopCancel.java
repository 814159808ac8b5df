/*
 * Listener for "いいえ" on NavigationStopCheck's dialog; onClick does nothing, so neither
 * stopNavigation nor startNavigation is called.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NavigationStopCancel implements DialogInterface.OnClickListener {
	final NavigationStopCheck owner;
	NavigationStopCancel(NavigationStopCheck owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
