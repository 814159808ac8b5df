/*
 * Asks the user to confirm deleting one route point, naming that point in the message;
 * ConfirmDeleteRouteListener does the removal. No dialog appears when the track fails the store's
 * visibility check or when the point index is out of range.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;

class DeleteRouteTask implements ValueProvider<Boolean>{
	final Context context;
	final MapsActivity activity;
	final int trackIndex;
	final int pointIndex;

	DeleteRouteTask(MapsActivity activity, int trackIndex, int pointIndex, Context context){
		this.activity = activity;
		this.trackIndex = trackIndex;
		this.pointIndex = pointIndex;
		this.context = context;
	}
	@Override
	public Boolean get(){
		TrackStore store = activity.models.trackStore;
		if(store.isTrackVisible(trackIndex, 22, 1)){
			// The points must be loaded before the code below can check the index and read the
			// name.
			store.ensureLoaded(trackIndex);
			if(pointIndex >= 0 && pointIndex < store.tracks.get(trackIndex).points.size()){
				String str = store.tracks.get(trackIndex).points.get(pointIndex).name;
				str = str + " を完全に削除してよろしいですか？\nもとには戻せません";
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StandardAlertDialog);
				builder.setTitle("ルートポイントの削除").setMessage(str)
					.setPositiveButton("はい", new ConfirmDeleteRouteListener(this))
					.setNegativeButton("いいえ", new CancelDeleteRouteListener(this))
					.show();
			}
			// The points are unloaded on every path that passed the visibility check, whether or
			// not the dialog was shown.
			store.unloadTrackPoints(trackIndex);
		}

		return true;
	}
}
