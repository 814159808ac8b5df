/*
 * Negative-button handler for the stop-navigation dialog; navigation is neither stopped nor
 * started for the requested index.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class CancelStopNaviListener implements DialogInterface.OnClickListener{
	final StopNaviCheckTask check;
	CancelStopNaviListener(StopNaviCheckTask check){
		this.check = check;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		// キャンセル - 何もしない
	}
}
