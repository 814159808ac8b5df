/*
 * Positive-button handler for the track split dialog. It asks the track store to split the track
 * editor's segments, using the task's split points. It then hides the track at the editor's
 * replaceIndex and reports completion in a dialog whose OK button only closes it.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ConfirmSplitTrackListener implements DialogInterface.OnClickListener{
	final SplitTrackTask task;

	ConfirmSplitTrackListener(SplitTrackTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		task.activity.models.trackStore.splitTrack(task.activity.trackEditor.segments, task.activity.trackEditor.replaceIndex, task.points);
		MapsActivity activity = task.activity;
		activity.models.trackStore.setTrackVisible(activity.trackEditor.replaceIndex, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(task.context, R.style.StandardAlertDialog);
		builder.setTitle("分割完了").setMessage("トラックを分割しました。\n[トラック一覧]で確認してください。")
			.setPositiveButton("OK", null)
			.show();
	}
}
