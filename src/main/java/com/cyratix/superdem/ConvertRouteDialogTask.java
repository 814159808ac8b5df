/*
 * Shows a two-button dialog offering to turn one route point into a waypoint. The task holds the
 * activity, context, route index and point index that the two button listeners read.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class ConvertRouteDialogTask implements ValueProvider<Boolean>{
	final Context context;
	final MapsActivity activity;
	final int routeIndex;
	final int pointIndex;

	ConvertRouteDialogTask(MapsActivity activity, Context context, int routeIndex, int pointIndex){
		this.activity = activity;
		this.context = context;
		this.routeIndex = routeIndex;
		this.pointIndex = pointIndex;
	}
	@Override
	public Boolean get(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
		builder.setTitle("変換")
			.setMessage("選択してください")
			.setPositiveButton("ポイントへ変換する", new ConvertRouteToPointListener(this))
			.setNegativeButton("キャンセル", new CancelConvertRouteListener(this))
			.show();
		// Returns true as soon as the dialog is shown; the user's choice arrives later through the
		// listeners.
		return true;
	}
}
