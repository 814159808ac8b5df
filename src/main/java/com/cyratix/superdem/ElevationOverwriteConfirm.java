/*
 * Handles "はい" on the route elevation-overwrite prompt. When settings.showLabels is set, it shows
 * a second offline-confirmation dialog wired to RemovePointListener and ExitClickListener.
 * Otherwise it calls overwriteElevation for the route index right away.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ElevationOverwriteConfirm implements DialogInterface.OnClickListener{
	final RouteElevationOverwrite owner;
	ElevationOverwriteConfirm(RouteElevationOverwrite owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// activity, context and index are all reached through owner.owner, the
		// ConversionMenuAction that opened the menu.
		if(owner.owner.activity.settings.showLabels){
			AlertDialog.Builder ask = new AlertDialog.Builder(owner.owner.context, R.style.StandardAlertDialog);
			ask.setTitle("オフラインの確認");
			ask.setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できません。つづけますか？");
			ask.setPositiveButton("はい",  new RemovePointListener(this));
			ask.setNegativeButton("いいえ", new ExitClickListener(this));
			ask.show();
		}else{
			owner.owner.activity.overwriteElevation(owner.owner.index);
		}
	}
}
