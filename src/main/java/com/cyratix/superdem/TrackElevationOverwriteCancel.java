package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Listener for "いいえ" on the track elevation prompt; onClick does nothing, so overwriteElevation is
 * not called.
 */
class TrackElevationOverwriteCancel implements DialogInterface.OnClickListener {
	final TrackElevationOverwriteAction owner;
	TrackElevationOverwriteCancel(TrackElevationOverwriteAction owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// 何もしない
	}
}
