/*
 * Negative-button handler for the route conversion dialog; pressing it leaves the route and the
 * map unchanged.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelConvertRouteListener implements DialogInterface.OnClickListener{
	final ConvertRouteDialogTask task;

	CancelConvertRouteListener(ConvertRouteDialogTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		/* キャンセル: 何もしない */
	}
}
