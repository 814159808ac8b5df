/*
 * NaviStartTask passes this task to an access check. When called, it either starts navigation at
 * once or first asks for confirmation to stop the current navigation.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;

class StopNaviCheckTask implements ValueProvider<Boolean>{
	final NaviStartTask task;

	StopNaviCheckTask(NaviStartTask task){
		this.task = task;
	}
	@Override
	public Boolean get(){
		NaviStartTask startTask = task;
		SettingsStore settings = startTask.activity.models.settings;
		// If any one of these three settings flags is set, the confirmation dialog is shown; if
		// all are false, navigation starts immediately.
		if(settings.verbose || settings.debugLog || settings.traceOn){
			AlertDialog.Builder builder = new AlertDialog.Builder(startTask.context, R.style.StandardAlertDialog);
			builder.setTitle("ナビの停止").setMessage("実行中のナビを停止してよろしいですか？")
				.setPositiveButton("はい", new ConfirmStopNaviListener(this))
				.setNegativeButton("いいえ", new CancelStopNaviListener(this))
				.show();
		} else {
			startTask.activity.startNavi(startTask.index);
		}
		return true;
	}
}
