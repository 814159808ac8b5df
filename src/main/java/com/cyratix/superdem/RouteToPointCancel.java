package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Listener for "いいえ" on the route-to-point prompt; onClick does nothing, so routeToWaypoints is
 * not called.
 */
class RouteToPointCancel  implements DialogInterface.OnClickListener {
	final RouteToPointAction owner;
	RouteToPointCancel(RouteToPointAction owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
