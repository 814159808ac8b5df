/*
 * On "はい", clears the segment breaks of the track at convertOptions.index in the store, refreshes
 * that track on the map, and shows a completion notice.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class StopPairConfirm implements DialogInterface.OnClickListener{
	final ConnectTracksDialog owner;

	StopPairConfirm(ConnectTracksDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// activity, context and index are reached through owner.convertOptions, not held here; the
		// store change comes before the map refresh.
		owner.convertOptions.activity.model.store.clearSegmentBreaks(owner.convertOptions.index);
		owner.convertOptions.activity.model.mapControl.refreshTracksAt(owner.convertOptions.index);

		final AlertDialog.Builder ask = new AlertDialog.Builder(owner.convertOptions.context, R.style.StandardAlertDialog);
		ask.setTitle("停止前後をつなげる");
		ask.setMessage("完了しました。");
		ask.setPositiveButton("OK",  null);
		ask.show();
	}
}
