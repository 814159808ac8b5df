/*
 * On "はい", clears the route selection and leaves edit mode. It then either shows an
 * offline-confirmation dialog when settings.showLabels is set, or creates the reversed route at
 * once.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ReverseRouteConfirm implements DialogInterface.OnClickListener {
	final ReverseRouteAction owner;
	ReverseRouteConfirm(ReverseRouteAction owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		// Selection and edit mode are reset before either branch, so they stay reset even if the
		// user then declines the offline dialog.
		owner.activity.model.mapControl.clearRouteSelection(true);
		owner.activity.setEditMode(false);

		if(owner.activity.settings.showLabels){
			AlertDialog.Builder ask = new AlertDialog.Builder(owner.context, R.style.StandardAlertDialog);
			ask.setTitle("オフラインの確認");
			ask.setMessage("オフライン使用時にはダウンロードした区画以外では、標高データは取得できないので、推定時間に大きなズレが生じることがあります。つづけますか？");
			ask.setPositiveButton("はい",  new ReverseRouteOnlineConfirm(this));
			ask.setNegativeButton("いいえ", new ReverseRouteDialogCancel(this));
			ask.show();
		}else{
			owner.activity.createReverseRoute(owner.index);
		}
	}
}
