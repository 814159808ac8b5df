/*
 * On "はい", converts the route at index to waypoints in the store, refreshes the map icons, and
 * then shows a completion notice pointing to the point list.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class RouteToPointConfirm implements DialogInterface.OnClickListener{
	final RouteToPointAction owner;
	RouteToPointConfirm(RouteToPointAction owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.owner.activity.model.store.routeToWaypoints(owner.owner.index);
		// Both icon refreshes run only after routeToWaypoints has returned.
		owner.owner.activity.model.mapControl.updateIconPlacement();
		owner.owner.activity.model.mapControl.updateIconPlacer();

		AlertDialog.Builder ask = new AlertDialog.Builder(owner.owner.context, R.style.StandardAlertDialog);
		ask.setTitle("変換完了");
		ask.setMessage("変換しました。\n" +
				"[ポイント一覧]で確認してください。");

		// With a null listener, the OK button just closes the notice.
		ask.setPositiveButton("OK",  null);
		ask.show();
	}
}
