/*
 * Negative-button handler for the route split dialog; no split routes are made and visibility is
 * untouched.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelSplitRouteListener implements DialogInterface.OnClickListener{
	final SplitRouteTask task;

	CancelSplitRouteListener(SplitRouteTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		/* キャンセル - 何もしない */
	}
}
