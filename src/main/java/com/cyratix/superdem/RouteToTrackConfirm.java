/*
 * On "はい", converts the route to a track in the store, redraws the track overlay, selects the last
 * track, and shows a completion notice.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class RouteToTrackConfirm implements DialogInterface.OnClickListener {
	final RouteToTrackAction owner;
	RouteToTrackConfirm(RouteToTrackAction owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.owner.activity.model.store.convertToTrack(owner.owner.index);
		owner.owner.activity.model.mapControl.redrawTrackOverlay();
		// Selects the last entry in tracks after conversion; for example, with 4 tracks, size()-1
		// gives index 3.
		owner.owner.activity.selectTrack(owner.owner.activity.model.store.tracks.size()-1);

		AlertDialog.Builder ask = new AlertDialog.Builder(owner.owner.context, R.style.StandardAlertDialog);
		ask.setTitle("変換完了");
		ask.setMessage("変換しました。\n" +
				"[トラック一覧]で確認してください。");

		ask.setPositiveButton("OK",  null);
		ask.show();
	}
}
