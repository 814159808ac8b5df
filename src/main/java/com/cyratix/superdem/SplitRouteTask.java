/*
 * Shows a yes/no dialog confirming a route split. If the user confirms, ConfirmSplitRouteListener
 * does the split using this task's points.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

class SplitRouteTask implements ValueProvider<Boolean>{
	final Context context;
	final MapsActivity activity;
	/**
	 * Raw list of split points, handed unchanged to TrackStore.splitTrack by the confirm listener.
	 */
	final ArrayList points;

	SplitRouteTask(MapsActivity activity, Context context, ArrayList points){
		this.activity = activity;
		this.context = context;
		this.points = points;
	}
	@Override
	public Boolean get(){
		// The count comes from the constant 2 and is formatted with Locale.US, so the digit stays
		// ASCII whatever the device locale.
		String count = String.format(Locale.US, "%d", 2);
		String message = count + "個のルートに分割しますか？\nもとのルートは残したまま新しく分割したルートを作成します。";
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
		builder.setTitle("ルートの分割").setMessage(message)
			.setPositiveButton("はい", new ConfirmSplitRouteListener(this))
			.setNegativeButton("いいえ", new CancelSplitRouteListener(this))
			.show();
		return true;
	}
}
