package com.cyratix.superdem;

import android.app.AlertDialog;

/**
 * Asks whether to convert the route into a track while keeping the original. The answer goes to
 * RouteToTrackConfirm or RouteToTrackCancel, which reach the index through this object's owner.
 */
class RouteToTrackAction implements ValueProvider<Boolean>{
	final ConversionMenuAction owner;
	RouteToTrackAction(ConversionMenuAction owner) {
		this.owner = owner;
	}
	@Override
	public Boolean get() {
		AlertDialog.Builder ask = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog);
		ask.setTitle("トラックへ変換");
		ask.setMessage("ルートをトラックに変換しますか?\n" +
				"元のデータはそのままで、新しくトラックを作成します。");
		ask.setPositiveButton("はい",  new RouteToTrackConfirm(this));
		ask.setNegativeButton("いいえ", new RouteToTrackCancel(this));
		ask.show();
		// Returns true once the dialog is shown.
		return true;
	}
}
