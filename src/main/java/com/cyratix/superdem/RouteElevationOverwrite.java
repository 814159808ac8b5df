/*
 * Shows the first prompt for overwriting the route's elevations with elevation data. "はい" leads to
 * ElevationOverwriteConfirm and "いいえ" to RouteElevationDismissListener.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class RouteElevationOverwrite implements ValueProvider<Boolean>{
	final ConversionMenuAction owner;
	RouteElevationOverwrite(ConversionMenuAction owner)  {
		this.owner = owner;
	}
	@Override
	public Boolean get() {
		AlertDialog.Builder ask = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog);
		ask.setTitle("標高値の書き換え");
		ask.setMessage("ルートの標高値を、標高データの値で書き換えますか?");
		ask.setPositiveButton("はい",  new ElevationOverwriteConfirm(this));
		ask.setNegativeButton("いいえ", new RouteElevationDismissListener(this));
		ask.show();
		// Returns true right after show(); nothing is overwritten yet.
		return true;
	}
}
