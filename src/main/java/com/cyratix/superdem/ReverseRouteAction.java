/*
 * Asks whether to create a reversed copy of the route at index. "はい" is handled by
 * ReverseRouteConfirm and "いいえ" by ReverseRouteCancel; both read activity, context and index from
 * this object.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class ReverseRouteAction implements ValueProvider<Boolean>{
	final MapsActivity activity;
	final Context      context;
	final int          index;

	ReverseRouteAction(MapsActivity activity, Context context, int index) {
		this.activity = activity;
		this.context  = context;
		this.index    = index;
	}

	@Override
	public Boolean get() {
		AlertDialog.Builder ask = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
		ask.setTitle("逆順ルート作成");
		ask.setMessage("このルートを元に、逆順のルートを新しく作成しますか?");
		ask.setPositiveButton("はい",  new ReverseRouteConfirm(this));
		ask.setNegativeButton("いいえ", new ReverseRouteCancel(this));
		ask.show();

		// Returns true once the dialog is shown; no route is created here.
		return true;
	}
}
