/*
 * On "はい", stops the current navigation through storage and then starts navigation for the stored
 * index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NavigationStopConfirm implements DialogInterface.OnClickListener {
	final NavigationStopCheck owner;
	NavigationStopConfirm(NavigationStopCheck owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// ナビゲーションを中止する
		owner.owner.activity.model.storage.stopNavigation();
		// The activity and index come from owner.owner, the NavigationStopAction.
		owner.owner.activity.startNavigation(owner.owner.index);
	}
}
