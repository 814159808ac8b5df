/*
 * Shows the first prompt for overwriting a track's elevations with elevation data, using the
 * context of the ConvertOptionsDialog owner. "はい" goes to TrackElevationOverwriteConfirm and "いいえ"
 * to TrackElevationOverwriteCancel.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class TrackElevationOverwriteAction implements ValueProvider<Boolean>{
	final ConvertOptionsDialog owner;
	TrackElevationOverwriteAction(ConvertOptionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public Boolean get() {
		AlertDialog.Builder ask = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog);
		ask.setTitle("標高値の書き換え");
		ask.setMessage("トラックの標高値を、標高データの値で書き換えますか?");
		ask.setPositiveButton("はい",  new TrackElevationOverwriteConfirm(this));
		ask.setNegativeButton("いいえ", new TrackElevationOverwriteCancel(this));
		ask.show();
		// Returns true right after show().
		return true;
	}
}
