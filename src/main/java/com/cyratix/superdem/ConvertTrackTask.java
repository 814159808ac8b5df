/*
 * Shows a two-button dialog offering to convert a track point into a waypoint. Both listeners get
 * this task, so they can reach its activity, context and trackIndex.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class ConvertTrackTask implements ValueProvider<Boolean>{
	final Context context;
	final MapsActivity activity;
	final int trackIndex;

	ConvertTrackTask(MapsActivity activity, Context context, int trackIndex){
		this.activity = activity;
		this.context = context;
		this.trackIndex = trackIndex;
	}
	@Override
	public Boolean get(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
		builder.setTitle("変換").setMessage("選択してください")
			.setPositiveButton("ポイントへ変換する", new ConfirmConvertTrackListener(this))
			.setNegativeButton("キャンセル", new CancelConvertTrackListener(this))
			.show();
		// Always returns true; the outcome is handled by the listeners.
		return true;
	}
}
