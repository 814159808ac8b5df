package com.cyratix.superdem;

import android.content.DialogInterface;

/**
 * Listener for "はい" on the offline dialog; it runs overwriteElevation with the activity and index
 * of the ConvertOptionsDialog, three owners up.
 */
class TrackElevationOverwriteOnlineConfirm implements DialogInterface.OnClickListener {
	final TrackElevationOverwriteConfirm owner;
	TrackElevationOverwriteOnlineConfirm(TrackElevationOverwriteConfirm owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.owner.owner.activity.overwriteElevation(owner.owner.owner.index);
	}
}
