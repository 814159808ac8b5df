/*
 * Negative-button handler for the route point delete dialog; the point stays and nothing is
 * redrawn.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelDeleteRouteListener implements DialogInterface.OnClickListener{
	final DeleteRouteTask task;

	CancelDeleteRouteListener(DeleteRouteTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		// キャンセル: 何もしない
	}
}
