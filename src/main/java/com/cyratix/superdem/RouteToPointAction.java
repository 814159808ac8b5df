/*
 * Asks whether to convert the route into points while keeping the original. The answer goes to
 * RouteToPointConfirm or RouteToPointCancel, which reach the route index through this object's
 * owner.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class RouteToPointAction implements ValueProvider<Boolean>{
	final ConversionMenuAction owner;
	RouteToPointAction(ConversionMenuAction owner) {
		this.owner = owner;
	}
	@Override
	public Boolean get() {
		AlertDialog.Builder ask = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog);
		ask.setTitle("ポイントへ変換");
		ask.setMessage("ルートをポイントに変換しますか?\n" +
				"元のデータはそのままで、新しくポイントを作成します。");

		ask.setPositiveButton("はい",  new RouteToPointConfirm(this));
		ask.setNegativeButton("いいえ", new RouteToPointCancel(this));
		ask.show();
		// Returns true once the dialog is shown.
		return true;
	}
}
