package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Listener for "いいえ" on the route-to-track prompt; onClick does nothing, so convertToTrack is not
 * called.
 */
class RouteToTrackCancel implements DialogInterface.OnClickListener {
	final RouteToTrackAction owner;
	RouteToTrackCancel(RouteToTrackAction owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
