/*
 * Positive-button handler for the stop-navigation dialog: it stops the current navigation first,
 * then starts navigation for the index that the originating NaviStartTask was given.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class ConfirmStopNaviListener implements DialogInterface.OnClickListener{
	final StopNaviCheckTask check;
	ConfirmStopNaviListener(StopNaviCheckTask check){
		this.check = check;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		// ナビを停止する
		check.task.activity.models.trackRecorder.stopNavigation();
		NaviStartTask startTask = check.task;
    	startTask.activity.startNavi(startTask.index);
	}
}
