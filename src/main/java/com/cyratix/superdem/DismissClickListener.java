/*
 * OK-button handler for the weather-unavailable dialog; it does nothing, so OK only closes the
 * dialog.
 */
package com.cyratix.superdem;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener{
	final WeatherLoadCallback callback;

	DismissClickListener(WeatherLoadCallback callback){
		this.callback = callback;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
	}
}
