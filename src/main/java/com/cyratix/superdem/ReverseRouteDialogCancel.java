/*
 * Listener for "いいえ" on the offline dialog; onClick does nothing, though ReverseRouteConfirm has
 * already reset selection and edit mode.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseRouteDialogCancel  implements DialogInterface.OnClickListener {
	final ReverseRouteConfirm owner;
	ReverseRouteDialogCancel(ReverseRouteConfirm owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
