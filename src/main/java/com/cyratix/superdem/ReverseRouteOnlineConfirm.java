/*
 * Listener for "はい" on the offline dialog; it creates the reversed route using the activity and
 * index held in ReverseRouteAction, two owners up.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseRouteOnlineConfirm implements DialogInterface.OnClickListener {
	final ReverseRouteConfirm owner;
	ReverseRouteOnlineConfirm(ReverseRouteConfirm owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.owner.activity.createReverseRoute(owner.owner.index);
	}
}
