/*
 * Shows a yes/no dialog confirming a track split. If the user confirms, ConfirmSplitTrackListener
 * does the split using this task's points.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

class SplitTrackTask implements ValueProvider<Boolean>{
	final Context context;
	final MapsActivity activity;
	/**
	 * Raw list of split points, handed unchanged to TrackStore.splitTrack by the confirm listener.
	 */
	final ArrayList points;

	SplitTrackTask(MapsActivity activity, Context context, ArrayList points){
		this.activity = activity;
		this.context = context;
		this.points = points;
	}
	@Override
	public Boolean get(){
		// The count comes from the constant 2 and is formatted with Locale.US, so the digit stays
		// ASCII whatever the device locale.
		String count = String.format(Locale.US, "%d", 2);
		String message = count + "個のトラックに分割しますか？\nもとのトラックは残したまま新しく分割したトラックを作成します。";
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
		builder.setTitle("トラックの分割").setMessage(message)
			.setPositiveButton("はい", new ConfirmSplitTrackListener(this))
			.setNegativeButton("いいえ", new CancelSplitTrackListener(this))
			.show();
		return true;
	}
}
