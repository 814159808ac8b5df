package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Listener for "いいえ" on the offline dialog; onClick does nothing, so the track's elevations stay
 * as they are.
 */
class TrackElevationOverwriteOnlineCancel implements DialogInterface.OnClickListener {
	final TrackElevationOverwriteConfirm owner;
	TrackElevationOverwriteOnlineCancel(TrackElevationOverwriteConfirm owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
