/*
 * Listener for "いいえ" on the reverse-route prompt; onClick does nothing, so createReverseRoute is
 * not called.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ReverseRouteCancel  implements DialogInterface.OnClickListener {
	final ReverseRouteAction owner;
	ReverseRouteCancel(ReverseRouteAction owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
