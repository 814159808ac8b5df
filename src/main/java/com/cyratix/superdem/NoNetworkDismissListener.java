/*
 * OK-button handler for the no-network weather dialog; it does nothing beyond the dialog's default
 * close.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class NoNetworkDismissListener implements DialogInterface.OnClickListener{
	final WeatherRefreshTask task;

	NoNetworkDismissListener(WeatherRefreshTask task){
		this.task = task;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
	}
}
