/*
 * On "はい", shows a second offline-confirmation dialog when settings.showLabels is set; otherwise
 * it calls overwriteElevation for the track index at once.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class TrackElevationOverwriteConfirm implements DialogInterface.OnClickListener {
	final TrackElevationOverwriteAction owner;
	TrackElevationOverwriteConfirm(TrackElevationOverwriteAction owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {

		// owner.owner is the ConvertOptionsDialog, and this whole chain of listeners shares its
		// activity, context and index.
		if(owner.owner.activity.settings.showLabels){
			AlertDialog.Builder ask = new AlertDialog.Builder(owner.owner.context, R.style.StandardAlertDialog);
			ask.setTitle("オフラインの確認");
			ask.setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できません。つづけますか？");
			ask.setPositiveButton("はい",  new TrackElevationOverwriteOnlineConfirm(this));
			ask.setNegativeButton("いいえ", new TrackElevationOverwriteOnlineCancel(this));
			ask.show();
		}else{
			owner.owner.activity.overwriteElevation(owner.owner.index);
		}
	}
}
