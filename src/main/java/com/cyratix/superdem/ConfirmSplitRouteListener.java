/*
 * Positive-button handler for the route split dialog. It asks the track store to split the route
 * points held by the route point editor, using the task's split points. It then hides the route at
 * the editor's replaceIndex and reports completion in a dialog whose OK button only closes it.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ConfirmSplitRouteListener implements DialogInterface.OnClickListener{
	final SplitRouteTask task;

	ConfirmSplitRouteListener(SplitRouteTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		task.activity.models.trackStore.splitTrack(task.activity.routePointEditor.routePoints, task.activity.routePointEditor.replaceIndex, task.points);
		MapsActivity activity = task.activity;
		activity.models.trackStore.setTrackVisible(activity.routePointEditor.replaceIndex, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(task.context, R.style.StandardAlertDialog);
		builder.setTitle("分割完了").setMessage("ルートを分割しました。\n[ルート一覧]で確認してください。")
			.setPositiveButton("OK", null)
			.show();
	}
}
